/*
 * Gives each test a freshly set-up MainActivity and a way to call PosPrinter as the WebView does.
 * post hands a bridge message with a numbered callback id to the androidBridge JavaScript
 * interface. answer then pumps the main looper until the bridge evaluates script carrying that id.
 * Helpers attach a USB printer, grant Bluetooth permissions and pair a Bluetooth device through
 * Robolectric's shadows.
 */
package com.raldavel.pos

import android.Manifest
import android.bluetooth.BluetoothManager
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import com.getcapacitor.JSObject
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Starts the app and calls its plugin the way the web layer does, through the bridge. */
@RunWith(RobolectricTestRunner::class)
abstract class BridgeTest {
    lateinit var activity: MainActivity
    /**
     * Numbers the posts so that each call in a test gets its own id: call1, call2 and so on.
     */
    private var calls = 0

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Posts a PosPrinter call to the bridge and returns what it sends back to the WebView. */
    fun call(method: String, options: JSONObject = JSONObject()) = answer(post(method, options))

    fun post(method: String, options: JSONObject): String {
        val id = "call${++calls}"
        val handler = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge")
        handler.javaClass.getMethod("postMessage", String::class.java).invoke(handler, JSObject().apply {
            put("callbackId", id)
            put("pluginId", "PosPrinter")
            put("methodName", method)
            put("options", options)
        }.toString())
        return id
    }

    /** Runs the main looper until the WebView is sent the answer to call [id], or until [done] holds. */
    fun answer(id: String, done: () -> Boolean = { false }): JSONObject {
        // This is a 20-second limit; each pass idles the looper, checks the last evaluated script,
        // then sleeps 10 ms.
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(activity.bridge.webView).lastEvaluatedJavascript.orEmpty()
            // Because the id is matched together with its closing quote, call1 does not match the
            // answer to call10.
            if (js.contains("\"callbackId\":\"$id\"")) {
                // The script has the form window.Capacitor.fromNative(...). Stripping the wrapper
                // leaves JSON whose data is returned on success and whose error is returned
                // otherwise.
                val answer = JSONObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
                return if (answer.getBoolean("success")) answer.getJSONObject("data") else answer.getJSONObject("error")
            }
            // done lets a test stop waiting early, for example once a permission request is
            // pending; the test then gets an empty object.
            if (done()) return JSONObject()
            Thread.sleep(10)
        }
        throw AssertionError("$id had no answer")
    }

    /** A printer-class device with a bulk OUT endpoint, on the terminal's USB bus. */
    fun attachUsbPrinter(permitted: Boolean) {
        val out = UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)
        // The class, subclass and protocol values place the interface in the USB printer class.
        // Its one bulk endpoint at address 0x01 points OUT, the shape that UsbPrinterDriver looks
        // for.
        val port = UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2).apply { setEndpoints(arrayOf(out)) }
        val config = UsbConfiguration(1, "default", 0, 50).apply { setInterfaces(arrayOf(port)) }
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0fe6, 0x811e, 0, 0, 0, "Terminal", "Receipt Printer",
            "1.0", arrayOf(config), "1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "1" })
        // permitted decides what hasPermission reports for this device, which selects between
        // printing and the NO_PERMISSION answer.
        shadowOf(activity.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permitted)
    }

    fun grantBluetooth() = shadowOf(activity.application)
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)

    /** Switches Bluetooth on, with one paired printer. */
    fun pairBluetoothPrinter(address: String) = activity.getSystemService(BluetoothManager::class.java)!!.adapter.let {
        shadowOf(it).setEnabled(true)
        shadowOf(it).setBondedDevices(setOf(it.getRemoteDevice(address)))
    }

    fun json(vararg pairs: Pair<String, Any>) = JSONObject(mapOf(*pairs))
}
