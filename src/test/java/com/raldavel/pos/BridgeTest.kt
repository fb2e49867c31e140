package com.raldavel.pos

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
    private var calls = 0

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /** Posts a PosPrinter call to the bridge and returns what it sends back to the WebView. */
    fun call(method: String, options: JSONObject = JSONObject(), timeoutMs: Long = 20_000): JSONObject {
        val id = "call${++calls}"
        val webView = activity.bridge.webView
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge")
        handler.javaClass.getMethod("postMessage", String::class.java).invoke(handler, JSObject().apply {
            put("callbackId", id)
            put("pluginId", "PosPrinter")
            put("methodName", method)
            put("options", options)
        }.toString())
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val js = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
            if (js.contains("\"callbackId\":\"$id\"")) {
                val answer = JSONObject(js.removePrefix("window.Capacitor.fromNative(").removeSuffix(")"))
                return if (answer.getBoolean("success")) answer.getJSONObject("data") else answer.getJSONObject("error")
            }
            Thread.sleep(10)
        }
        throw AssertionError("$method did not answer")
    }

    fun json(vararg pairs: Pair<String, Any>) = JSONObject(mapOf(*pairs))
}
