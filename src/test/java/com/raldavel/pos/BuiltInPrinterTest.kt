package com.raldavel.pos

import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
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
        sent.write(buffer, offset, length)
        return length
    }

    companion object { val sent = java.io.ByteArrayOutputStream() }
}

@Config(shadows = [RecordingUsbConnection::class])
class BuiltInPrinterTest : BridgeTest() {
    private val job = "G0AbYQFUaGFuayB5b3UK"
    private val usb get() = activity.getSystemService(UsbManager::class.java)!!

    private fun attach(permitted: Boolean) {
        val out = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        val port = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply { setEndpoints(arrayOf(out)) }
        val config = UsbConfiguration(1, "default", 0, 50).apply { setInterfaces(arrayOf(port)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0fe6, 0x811e, 0, 0, 0, "Terminal", "Receipt Printer",
            "1.0", arrayOf(config), "1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "1" })
        shadowOf(usb).addOrUpdateUsbDevice(device, permitted)
    }

    @Test
    fun `the built-in printer is reported and prints the decoded job`() {
        attach(permitted = true)
        val capabilities = call("capabilities")
        assertTrue(capabilities.getBoolean("builtIn"))
        assertEquals("builtin", capabilities.getJSONArray("transports")[0])

        RecordingUsbConnection.sent.reset()
        val answer = call("print", json("target" to json("kind" to "builtin"), "dataBase64" to job))
        assertTrue(answer.toString(), answer.getBoolean("ok"))
        assertArrayEquals(android.util.Base64.decode(job, 0), RecordingUsbConnection.sent.toByteArray())
    }

    @Test
    fun `without the device or its permission nothing is printed`() {
        val print = json("target" to json("kind" to "builtin"), "dataBase64" to job)
        assertEquals("NO_PRINTER", call("print", print).getString("reason"))
        attach(permitted = false)
        assertEquals("NO_PERMISSION", call("print", print).getString("reason"))
    }
}
