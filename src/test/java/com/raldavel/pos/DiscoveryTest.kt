package com.raldavel.pos

import android.content.pm.PackageManager
import java.net.InetAddress
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DiscoveryTest : BridgeTest() {
    private lateinit var networkPrinter: ServerSocket

    @Before
    fun printers() {
        networkPrinter = ServerSocket(9100, 50, InetAddress.getByName("10.77.0.1"))
        attachUsbPrinter(permitted = true)
        pairBluetoothPrinter("00:11:22:AA:BB:CC")
    }

    @After
    fun stop() = networkPrinter.close()

    private fun kinds(answer: JSONObject) = answer.getJSONArray("printers").let { list ->
        List(list.length()) { list.getJSONObject(it) }.associateBy { it.getString("kind") }
    }

    @Test
    fun `discover finds the built-in, paired and network printers in time`() {
        grantBluetooth()
        val started = System.currentTimeMillis()
        val found = kinds(call("discover", json("timeoutMs" to 1500)))
        // The limit leaves room above the 1,500 ms timeout for the bridge round trip.
        assertTrue(System.currentTimeMillis() - started < 4_000)
        assertEquals("Receipt Printer", found.getValue("builtin").getString("name"))
        assertEquals("00:11:22:AA:BB:CC", found.getValue("bluetooth").getString("address"))
        assertEquals("10.77.0.1", found.getValue("net").getString("host"))
        assertEquals(9100, found.getValue("net").getInt("port"))
    }

    @Test
    fun `discover refused Bluetooth still finds the other printers`() {
        val id = post("discover", json("timeoutMs" to 1000))
        // This waits until the plugin asks for a permission, not for the answer, so the test can
        // reply to the request first.
        answer(id) { shadowOf(activity).lastRequestedPermission != null }
        val request = shadowOf(activity).lastRequestedPermission
        // Denies every requested permission; the same call is then expected to finish with only
        // the builtin and net printers.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(setOf("builtin", "net"), kinds(answer(id)).keys)
    }
}
