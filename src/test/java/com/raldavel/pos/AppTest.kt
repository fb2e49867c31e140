/*
 * Calls the PosPrinter plugin through the bridge as the web layer would. The tests check that the
 * plugin is registered and what capabilities reports. They also check that a network print
 * delivers the decoded job byte for byte, and which reason each bad request maps to.
 */
package com.raldavel.pos

import java.net.ServerSocket
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AppTest : BridgeTest() {
    /**
     * This is the Base64 print job shared by the print tests, which compare against its decoded
     * bytes.
     */
    private val job = "G1BAHkhlbGxvCg=="

    @Test
    fun `the app starts with the PosPrinter plugin`() {
        assertNotNull(activity.bridge.getPlugin("PosPrinter"))
    }

    @Test
    fun `capabilities reports the plugin, the transports and the app's version`() {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        val answer = call("capabilities")
        assertEquals("1.0.0", answer.getString("version"))
        assertEquals("android", answer.getString("platform"))
        // With no built-in printer attached, the transports list holds only net and bluetooth, in
        // that order.
        assertEquals(listOf("net", "bluetooth"), answer.getJSONArray("transports").let { a -> List(a.length()) { a[it] } })
        assertEquals(info.versionName, answer.getString("appVersion"))
        assertEquals(info.longVersionCode, answer.getLong("appVersionCode"))
    }

    @Test
    fun `print sends the decoded job to a printer on the shop's network`() {
        ServerSocket(0, 1, java.net.InetAddress.getByName("10.77.0.1")).use { printer ->
            var received = byteArrayOf()
            // readBytes returns only when the plugin closes its connection, so received holds the
            // whole job once the join ends.
            val reader = thread { printer.accept().use { received = it.getInputStream().readBytes() } }
            val answer = call("print", json("target" to json("kind" to "net", "host" to "10.77.0.1", "port" to printer.localPort), "dataBase64" to job))
            reader.join(5_000)
            assertTrue(answer.toString(), answer.getBoolean("ok"))
            assertArrayEquals(android.util.Base64.decode(job, 0), received)
        }
    }

    @Test
    fun `print turns printers it cannot reach and jobs it cannot read into reasons`() {
        // Opening and then closing a socket yields a port that nothing listens on, so the print
        // cannot connect and is expected to answer UNREACHABLE.
        val closed = ServerSocket(0, 1, java.net.InetAddress.getByName("10.77.0.1")).use { it.localPort }
        fun reason(options: org.json.JSONObject) = call("print", options).getString("reason")
        assertEquals("UNREACHABLE", reason(json("target" to json("kind" to "net", "host" to "10.77.0.1", "port" to closed), "dataBase64" to job)))
        // Each of these counts as BAD_JOB rather than UNREACHABLE: a host outside the site-local
        // ranges, a missing target, an empty or undecodable job, and an unknown kind.
        assertEquals("BAD_JOB", reason(json("target" to json("kind" to "net", "host" to "203.0.113.9"), "dataBase64" to job)))
        assertEquals("BAD_JOB", reason(json("dataBase64" to job)))
        assertEquals("BAD_JOB", reason(json("target" to json("kind" to "net", "host" to "10.77.0.1"), "dataBase64" to "")))
        assertEquals("BAD_JOB", reason(json("target" to json("kind" to "net", "host" to "10.77.0.1"), "dataBase64" to "@@not base64@@")))
        assertEquals("BAD_JOB", reason(json("target" to json("kind" to "fax"), "dataBase64" to job)))
    }
}
