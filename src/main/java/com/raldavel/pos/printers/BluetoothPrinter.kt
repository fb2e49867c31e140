package com.raldavel.pos.printers

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.IOException
import java.util.UUID

/** Sends raw print bytes to a paired Bluetooth printer over RFCOMM. */
object BluetoothPrinter {
    /** The Serial Port Profile, which Bluetooth receipt printers speak. */
    private val SERIAL_PORT: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /** This device's Bluetooth adapter, when it has one and it is switched on. */
    fun adapter(context: Context): BluetoothAdapter? =
        context.getSystemService(BluetoothManager::class.java)?.adapter?.takeIf { it.isEnabled }

    // The caller checks the Bluetooth permission before sending.
    @SuppressLint("MissingPermission")
    fun send(context: Context, address: String, bytes: ByteArray): Outcome {
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            return Outcome.badJob("$address is not a Bluetooth address.")
        }
        val adapter = adapter(context)
            ?: return Outcome.unreachable("Bluetooth is off or missing on this device.")
        var socket: BluetoothSocket? = null
        var receiptMayExist = false
        return try {
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT)
            socket.connect()
            // Once connected, a failure means the bytes may already have printed.
            receiptMayExist = true
            socket.outputStream.apply {
                write(bytes)
                flush()
            }
            Outcome.ok("Sent ${bytes.size} bytes to $address.")
        } catch (_: IOException) {
            if (receiptMayExist) {
                Outcome.silent("The connection to the printer failed mid-job.")
            } else {
                Outcome.unreachable("Could not reach the printer at $address.")
            }
        } finally {
            try { socket?.close() } catch (_: IOException) {}
        }
    }
}
