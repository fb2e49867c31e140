/*
 * Exposes printer operations and app self-update to the web layer as Capacitor plugin calls. Each
 * call checks its input on the calling thread, then hands slow work to one of three single-thread
 * executors, and that worker resolves or rejects the PluginCall. Printing decodes a Base64 job and
 * routes the bytes by the target's kind to the built-in, network or Bluetooth sender, and every
 * problem comes back as a resolved Outcome rather than a rejection. Discovery may first ask for
 * Bluetooth permission, and it runs whatever the answer is. An update is downloaded to the cache
 * and checked against the installed app's package name and signing certificates before the system
 * installer is opened.
 */
package com.raldavel.pos

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Base64
import androidx.core.content.FileProvider
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import com.raldavel.pos.printers.BluetoothPrinter
import com.raldavel.pos.printers.BuiltInPrinter
import com.raldavel.pos.printers.Discovery
import com.raldavel.pos.printers.NetworkPrinter
import com.raldavel.pos.printers.Outcome
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * The bridge between the screen and this phone's printers. It answers three
 * questions: does this device have a printer? what printers can we see? and
 * please print this job on that one. It can also install an app update.
 */
@CapacitorPlugin(
    name = "PosPrinter",
    permissions = [Permission(alias = PosPrinterPlugin.BLUETOOTH, strings = [
        Manifest.permission.BLUETOOTH_CONNECT,
        Manifest.permission.BLUETOOTH_SCAN
    ])]
)
class PosPrinterPlugin : Plugin() {

    /**
     * BLUETOOTH is the permission alias shared by the annotation, the permission request and the
     * state checks. VERSION is the plugin version reported by capabilities, separate from the
     * app's own version.
     */
    companion object {
        const val BLUETOOTH = "bluetooth"
        private const val VERSION = "1.0.0"
    }

    // One worker for sending, one for discovery, one for updates — so a long
    // scan can never stand in front of a job that is waiting to print.
    private val jobs = Executors.newSingleThreadExecutor()
    private val scans = Executors.newSingleThreadExecutor()
    /**
     * Each executor runs its tasks one at a time in submission order, so two update downloads
     * never write update.apk at once.
     */
    private val downloads = Executors.newSingleThreadExecutor()

    /** Download a new version of the app from an https address and hand it
     *  to Android's package installer. */
    @PluginMethod
    fun installUpdate(call: PluginCall) {
        // A missing url becomes an empty string, which fails the https check and is rejected.
        val url = call.getString("url") ?: ""
        if (!url.startsWith("https://")) {
            call.reject("An update must come from an https address.")
            return
        }
        // Without permission to install packages, open the settings screen
        // that grants it and report that it is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()) {
            // If the settings screen cannot be opened, the failure is swallowed and the call still
            // resolves with started false, so callers must read the started flag rather than wait
            // for a rejection.
            runCatching {
                context.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${context.packageName}")
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            call.resolve(JSObject().apply {
                put("started", false)
                put("reason", "NEEDS_PERMISSION")
            })
            return
        }
        downloads.execute {
            try {
                val file = File(context.cacheDir, "update.apk")
                // The cache file has a fixed name, so any earlier download is replaced and only
                // one update file exists at a time.
                file.delete()
                val connection = URL(url).openConnection() as HttpURLConnection
                // Timeouts are in milliseconds: 15 seconds to connect, and 60 seconds for each
                // read rather than for the whole download.
                connection.connectTimeout = 15_000
                connection.readTimeout = 60_000
                connection.instanceFollowRedirects = true
                // For an error status, HttpURLConnection throws from inputStream, so such
                // responses usually end in the catch block rather than at the ok check below.
                connection.inputStream.use { input ->
                    file.outputStream().use { output -> input.copyTo(output) }
                }
                // Only a successful response of a plausible package size is
                // handed to Android; anything else is discarded.
                val ok = connection.responseCode in 200..299 && file.length() >= 1_000_000
                if (!ok) {
                    file.delete()
                    call.reject("The update could not be downloaded.")
                    return@execute
                }
                // The package must be this app, signed with the same certificate.
                if (!isUpdateOfThisApp(file)) {
                    file.delete()
                    call.reject("The update is not a version of this app.")
                    return@execute
                }
                // The authority must match a FileProvider declared as packageName.fileprovider
                // that covers the cache directory. Otherwise getUriForFile throws, and the catch
                // below rejects the call.
                val uri = FileProvider.getUriForFile(
                    context, "${context.packageName}.fileprovider", file
                )
                val install = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(install)
                // started true only means the installer screen was opened, because the user can
                // still cancel the install.
                call.resolve(JSObject().apply { put("started", true) })
            } catch (e: Exception) {
                // Any thrown exception, including timeouts and malformed URLs, rejects with the
                // same message and attaches the cause.
                call.reject("The update could not be downloaded.", e)
            }
        }
    }

    /**
     * Returns true only when the archive parses, names this app's package and carries matching
     * signers. A null at any step means false.
     */
    private fun isUpdateOfThisApp(file: File): Boolean {
        val pm = context.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val flags = PackageManager.GET_SIGNING_CERTIFICATES
            val archive = pm.getPackageArchiveInfo(file.path, flags) ?: return false
            if (archive.packageName != context.packageName) return false
            val update = archive.signingInfo ?: return false
            val installed = pm.getPackageInfo(context.packageName, flags).signingInfo ?: return false
            // If either side has several signers, both sets must be identical. With a single
            // signer, the installed certificate only needs to appear in the update's rotation
            // history, so an update signed with a rotated key is still accepted.
            if (update.hasMultipleSigners() || installed.hasMultipleSigners())
                update.apkContentsSigners.toSet() == installed.apkContentsSigners.toSet()
            else
                installed.apkContentsSigners.any { it in update.signingCertificateHistory }
        } else {
            @Suppress("DEPRECATION")
            val flags = PackageManager.GET_SIGNATURES
            val archive = pm.getPackageArchiveInfo(file.path, flags) ?: return false
            if (archive.packageName != context.packageName) return false
            @Suppress("DEPRECATION")
            val update = archive.signatures?.toSet().orEmpty()
            @Suppress("DEPRECATION")
            val installed = pm.getPackageInfo(context.packageName, flags).signatures?.toSet().orEmpty()
            // Two empty signature sets do not count as a match because of the isNotEmpty check.
            update.isNotEmpty() && update == installed
        }
    }

    @PluginMethod
    fun capabilities(call: PluginCall) {
        // builtin is listed only when the device reports one, while net and bluetooth are always
        // offered regardless of hardware or permission.
        val builtIn = BuiltInPrinter.present(context)
        val transports = JSArray().apply {
            if (builtIn) put("builtin")
            put("net")
            put("bluetooth")
        }
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // From Android P the long version code is used. Earlier versions widen the int code, so
        // the reported value always has the same type.
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        call.resolve(JSObject().apply {
            put("version", VERSION)
            put("platform", "android")
            put("builtIn", builtIn)
            put("transports", transports)
            put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("appVersion", info.versionName ?: "")
            put("appVersionCode", versionCode)
        })
    }

    @PluginMethod
    fun discover(call: PluginCall) {
        // On Android 12 and later, Bluetooth permission is requested first.
        if (needsBluetoothPermission()) {
            // Capacitor keeps the call and invokes afterBluetooth by name once the user answers,
            // so this string must match that method's name.
            requestPermissionForAlias(BLUETOOTH, call, "afterBluetooth")
            return
        }
        runDiscovery(call)
    }

    @PermissionCallback
    private fun afterBluetooth(call: PluginCall) {
        // granted or not, always run discovery
        runDiscovery(call)
    }

    /**
     * Below Android 12 this is always false, because there the Bluetooth permissions in this alias
     * are not runtime permissions.
     */
    private fun needsBluetoothPermission(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                getPermissionState(BLUETOOTH) != PermissionState.GRANTED

    private fun runDiscovery(call: PluginCall) {
        // When timeoutMs is absent, 6000 ms is passed to Discovery.
        val timeout = call.getInt("timeoutMs") ?: 6000
        scans.execute {
            // A failed scan resolves with an empty printers list rather than rejecting, so the
            // screen sees the same shape either way.
            val found = runCatching { Discovery.everything(context, timeout) }.getOrDefault(emptyList())
            val list = JSArray()
            found.forEach { p ->
                list.put(JSObject().apply {
                    put("kind", p.kind)
                    put("name", p.name)
                    // Absent fields are left out of the object rather than sent as null.
                    p.host?.let { put("host", it) }
                    p.port?.let { put("port", it) }
                    p.address?.let { put("address", it) }
                })
            }
            call.resolve(JSObject().apply { put("printers", list) })
        }
    }

    @PluginMethod
    fun print(call: PluginCall) {
        // Input problems resolve with a badJob Outcome instead of rejecting, so every print result
        // reaches the screen in the same Outcome shape.
        val target = call.getObject("target") ?: run {
            call.resolve(Outcome.badJob("No printer was named.").toJS()); return
        }
        // An empty job is refused before anything reaches a printer.
        val jobString = call.getString("dataBase64").orEmpty()
        if (jobString.isEmpty()) {
            call.resolve(Outcome.badJob("The job was empty.").toJS()); return
        }
        val bytes: ByteArray = try {
            // The DEFAULT flag accepts line breaks in the input, and malformed Base64 throws
            // IllegalArgumentException, which is turned into a badJob.
            Base64.decode(jobString, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            call.resolve(Outcome.badJob("The job could not be decoded.").toJS()); return
        }

        // Send on the job worker; any failure becomes a silent outcome.
        jobs.execute {
            val outcome = try {
                sendTo(target, bytes)
            } catch (e: Throwable) {
                Outcome.silent(e.message ?: "The printer failed.")
            }
            call.resolve(outcome.toJS())
        }
    }

    /**
     * Every branch returns an Outcome, and missing fields become badJob before any connection is
     * attempted.
     */
    private fun sendTo(target: JSObject, bytes: ByteArray): Outcome =
        when (target.getString("kind")) {
            "builtin" -> BuiltInPrinter.send(context, bytes)

            "net" -> {
                val host = target.getString("host")
                if (host.isNullOrBlank()) Outcome.badJob("No address was given.")
                else NetworkPrinter.send(host, target.optInt("port", Discovery.RAW_PORT), bytes)
            }

            "bluetooth" -> {
                val address = target.getString("address")
                when {
                    address.isNullOrBlank() -> Outcome.badJob("No printer was paired.")
                    // Permission is checked again at send time because it may have been refused or
                    // revoked after discovery. Without it, no connection is attempted.
                    needsBluetoothPermission() -> Outcome.noPermission("This app is not allowed to use Bluetooth.")
                    else -> BluetoothPrinter.send(context, address, bytes)
                }
            }

            else -> Outcome.badJob("Unknown kind of printer.")
        }

    /**
     * shutdown lets tasks already queued on these workers run to completion, but refuses any new
     * ones.
     */
    override fun handleOnDestroy() {
        jobs.shutdown()
        scans.shutdown()
        downloads.shutdown()
        super.handleOnDestroy()
    }
}
