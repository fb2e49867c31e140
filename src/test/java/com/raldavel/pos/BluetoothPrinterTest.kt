/*
 * Checks two paths. A print to a paired Bluetooth address should write the decoded job to its
 * RFCOMM socket. Without the Bluetooth permission, the plugin should answer NO_PERMISSION and
 * never connect.
 */
package com.raldavel.pos

import android.bluetooth.BluetoothManager
import java.util.UUID
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BluetoothPrinterTest : BridgeTest() {
    private val job = "G0AbYQFCbHVldG9vdGgK"
    private val address = "00:11:22:AA:BB:CC"
    private val print get() = json("target" to json("kind" to "bluetooth", "address" to address), "dataBase64" to job)
    // Robolectric hands every RFCOMM connection the same socket.
    private fun socket() = activity.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice(address)
        .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))

    @Test
    fun `a paired printer receives the decoded job`() {
        grantBluetooth()
        pairBluetoothPrinter(address)
        val expected = android.util.Base64.decode(job, 0)
        val received = ByteArray(expected.size)
        // readFully blocks until exactly the expected number of bytes have reached the socket's
        // output sink, so received is full once the reader ends.
        val reader = thread { java.io.DataInputStream(shadowOf(socket()).outputStreamSink).readFully(received) }
        val answer = call("print", print)
        reader.join(5_000)
        assertTrue(answer.toString(), answer.getBoolean("ok"))
        assertArrayEquals(expected, received)
    }

    @Test
    fun `without Bluetooth permission no socket is opened`() {
        assertEquals("NO_PERMISSION", call("print", print).getString("reason"))
        grantBluetooth()
        // This reads the same shared socket the plugin would have connected.
        assertFalse(socket().isConnected)
    }
}
