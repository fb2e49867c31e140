/*
 * Runs installUpdate against a local HTTPS server serving a 1,000,000-byte body, with the package
 * manager shadowed so the app and the downloaded archive can be given signers. The tests cover
 * refusing http and a missing install permission, which opens the unknown-sources settings. They
 * also cover the installer intent for a matching archive, the download worker ending with the
 * activity, and deleting an archive for another package.
 */
package com.raldavel.pos

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InstallUpdateTest : BridgeTest() {
    private val server = MockWebServer()
    private val signer = Signature("30820122")

    @Before
    fun serve() {
        // A certificate for localhost is both served and trusted, and as the default socket
        // factory it lets HttpsURLConnection connections accept the server.
        val localhost = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        val tls = HandshakeCertificates.Builder().heldCertificate(localhost).addTrustedCertificate(localhost.certificate).build()
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.sslSocketFactory())
        server.useHttps(tls.sslSocketFactory(), false)
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(1_000_000))))
        // The installed app is given the same signer that update gives the archive, so a matching
        // package name also matches in signature.
        shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo = signed()
    }

    @After
    fun stop() = server.shutdown()

    private fun signed() = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(signer)); shadowOf(it).setPastSigningCertificates(arrayOf(signer)) }

    /** Installs may be requested, and the archive parser reads [packageName] with the app's signer. */
    private fun update(packageName: String): JSONObject {
        // Without this, the plugin answers NEEDS_PERMISSION, as the first test expects.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        // The parser's answer is keyed by the path update.apk in the cache directory, where the
        // test expects the download to be saved.
        shadowOf(activity.packageManager).setPackageArchiveInfo(File(activity.cacheDir, "update.apk").path,
            PackageInfo().also { it.packageName = packageName; it.signingInfo = signed() })
        return call("installUpdate", json("url" to server.url("/update.apk").toString()))
    }

    @Test
    fun `an update from http, or without install permission, does not start`() {
        assertEquals("An update must come from an https address.", call("installUpdate", json("url" to "http://localhost/u.apk")).getString("message"))
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        val answer = call("installUpdate", json("url" to server.url("/update.apk").toString()))
        assertFalse(answer.getBoolean("started"))
        assertEquals("NEEDS_PERMISSION", answer.getString("reason"))
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun `an update of this app opens the installer on the downloaded file, and its worker ends with the app`() {
        assertEquals(true, update(activity.packageName).getBoolean("started"))
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer is expected to receive a content URI from the app's file provider, not a
        // file path.
        assertEquals("content://com.raldavel.pos.fileprovider/updates/update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        // The plugin's downloads executor is read by reflection, to check that destroying the
        // activity lets it terminate within five seconds.
        val downloads = PosPrinterPlugin::class.java.getDeclaredField("downloads").apply { isAccessible = true }
            .get(activity.bridge.getPlugin("PosPrinter").instance) as ExecutorService
        activity.onDestroy()
        assertTrue("the download worker ends with the app", downloads.awaitTermination(5, TimeUnit.SECONDS))
    }

    @Test
    fun `an update of another app is refused and deleted`() {
        assertEquals("The update is not a version of this app.", update("com.example.other").getString("message"))
        assertFalse(File(activity.cacheDir, "update.apk").exists())
    }
}
