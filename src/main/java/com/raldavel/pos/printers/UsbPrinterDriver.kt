/*
 * Drives a terminal's built-in printer over USB. find walks the USB device list for a
 * printer-class interface with a bulk OUT endpoint, and handles stores that match in seen so that
 * name can report its product name. send looks the device up again and asks Android for USB
 * permission when it lacks it. Once permission is granted, send claims the interface and writes
 * the job in chunks, opening and closing its own connection each time.
 */
package com.raldavel.pos.printers

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager

/**
 * The built-in printer of a terminal that has it on its internal USB bus, as a USB printer-class
 * device with a bulk OUT endpoint.
 */
object UsbPrinterDriver : VendorDriver {
    /**
     * This is the largest slice given to one bulkTransfer, so a 40,000-byte job goes out as 16384,
     * 16384 and 7232 bytes.
     */
    private const val CHUNK = 16 * 1024
    private const val TRANSFER_MS = 5_000

    private class Printer(val device: UsbDevice, val port: UsbInterface, val out: UsbEndpoint)

    // The printer that handles saw last, so that name can tell it.
    @Volatile private var seen: Printer? = null

    /**
     * Returns the first match in device, interface and endpoint order. It skips interfaces of
     * other classes and endpoints that are IN or not bulk, and returns null when nothing matches.
     */
    private fun find(usb: UsbManager): Printer? {
        for (device in usb.deviceList.values) {
            for (i in 0 until device.interfaceCount) {
                val port = device.getInterface(i)
                if (port.interfaceClass != UsbConstants.USB_CLASS_PRINTER) continue
                for (e in 0 until port.endpointCount) {
                    val end = port.getEndpoint(e)
                    if (end.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                        end.direction == UsbConstants.USB_DIR_OUT) return Printer(device, port, end)
                }
            }
        }
        return null
    }

    private fun usb(context: Context): UsbManager? = context.getSystemService(UsbManager::class.java)

    /**
     * The generic label is used when handles has found no printer or the device reports no product
     * name.
     */
    override fun name(): String = seen?.device?.productName ?: "Built-in printer"

    override fun handles(context: Context): Boolean {
        seen = usb(context)?.let(::find)
        return seen != null
    }

    override fun send(context: Context, bytes: ByteArray): Outcome {
        val usb = usb(context)
        val printer = usb?.let(::find) ?: return Outcome.noPrinter("The built-in printer is not attached.")
        if (!usb.hasPermission(printer.device)) {
            // The user answers Android's dialog, then prints again.
            val answer = Intent("${context.packageName}.USB_PERMISSION").setPackage(context.packageName)
            usb.requestPermission(
                printer.device,
                PendingIntent.getBroadcast(context, 0, answer, PendingIntent.FLAG_MUTABLE),
            )
            return Outcome.noPermission("Allow this app to use the built-in printer, then print again.")
        }
        val connection = usb.openDevice(printer.device)
            ?: return Outcome.unreachable("The built-in printer could not be opened.")
        // The finally block releases and closes the connection on every path after it opens,
        // including the early returns for a refused claim and a failed transfer.
        try {
            if (!connection.claimInterface(printer.port, true)) {
                return Outcome.unreachable("The built-in printer is in use.")
            }
            var sent = 0
            while (sent < bytes.size) {
                // Each call sends from offset sent onward. A transfer that moves fewer bytes than
                // asked only advances sent, and the loop continues from there.
                val n = connection.bulkTransfer(
                    printer.out, bytes, sent, minOf(CHUNK, bytes.size - sent), TRANSFER_MS,
                )
                // Part of the job may already have printed.
                if (n <= 0) return Outcome.silent("The built-in printer stopped part-way through.")
                sent += n
            }
            return Outcome.ok("Sent ${bytes.size} bytes to the built-in printer.")
        } finally {
            connection.releaseInterface(printer.port)
            connection.close()
        }
    }
}
