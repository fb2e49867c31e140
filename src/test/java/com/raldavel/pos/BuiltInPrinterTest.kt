/*
 * Tests the built-in USB path through the bridge. A shadow connection records every bulk transfer
 * into a shared buffer, so the test can compare it with the decoded job after the plugin has
 * closed the device.
 */
package com.raldavel.pos

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection

/**
 * Robolectric's USB connection, keeping what the app sends: its own pipe is dropped when the app
 * releases the interface, before a reader can be sure to have drained it.
 */
@Implements(UsbDeviceConnection::class)
class RecordingUsbConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, offset: Int, length: Int, timeout: Int): Int {
        // Reports the whole slice as sent, so the driver's loop never sees a short or failed
        // transfer.
        sent.write(buffer, offset, length)
        return length
    }

    /**
     * This buffer is shared across instances and tests, so the print test resets it just before
     * printing.
     */
    companion object { val sent = java.io.ByteArrayOutputStream() }
}

@Config(shadows = [RecordingUsbConnection::class])
class BuiltInPrinterTest : BridgeTest() {
    private val job = "G0AbYQFUaGFuayB5b3UK"
    @Test
    fun `the built-in printer is reported and prints the decoded job`() {
        attachUsbPrinter(permitted = true)
        val capabilities = call("capabilities")
        assertTrue(capabilities.getBoolean("builtIn"))
        // With a USB printer attached, builtin is expected first among the transports.
        assertEquals("builtin", capabilities.getJSONArray("transports")[0])

        RecordingUsbConnection.sent.reset()
        val answer = call("print", json("target" to json("kind" to "builtin"), "dataBase64" to job))
        assertTrue(answer.toString(), answer.getBoolean("ok"))
        assertArrayEquals(android.util.Base64.decode(job, 0), RecordingUsbConnection.sent.toByteArray())
    }

    @Test
    fun `without the device or its permission nothing is printed`() {
        val print = json("target" to json("kind" to "builtin"), "dataBase64" to job)
        // The first call runs before any device is attached. The second runs with a device whose
        // permission is not granted.
        assertEquals("NO_PRINTER", call("print", print).getString("reason"))
        attachUsbPrinter(permitted = false)
        assertEquals("NO_PERMISSION", call("print", print).getString("reason"))
    }
}
