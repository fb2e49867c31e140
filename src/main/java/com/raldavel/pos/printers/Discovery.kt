package com.raldavel.pos.printers

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Finds the printers this device can print on: its built-in one, the paired Bluetooth devices and
 * the network printers beside it. A part that fails leaves the others' printers in the list.
 */
object Discovery {
    const val RAW_PORT = 9100

    fun everything(context: Context, timeoutMs: Int): List<Found> {
        val deadline = System.currentTimeMillis() + timeoutMs
        val found = mutableListOf<Found>()
        runCatching { builtIn(context) }.getOrNull()?.let { found += it }
        found += runCatching { bluetooth(context) }.getOrDefault(emptyList())
        found += runCatching { network(deadline) }.getOrDefault(emptyList())
        return found
    }

    private fun builtIn(context: Context): Found? =
        BuiltInPrinter.driver(context)?.let { Found("builtin", it.name()) }

    @SuppressLint("MissingPermission")
    private fun bluetooth(context: Context): List<Found> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
        ) return emptyList()
        val adapter = BluetoothPrinter.adapter(context) ?: return emptyList()
        return adapter.bondedDevices.orEmpty().map {
            Found("bluetooth", it.name ?: it.address, address = it.address)
        }
    }

    /**
     * Probes, all at once, the 254 neighbours of each site-local IPv4 address of this device, the
     * only ones NetworkPrinter prints to, for a raw print port that answers before the deadline.
     */
    private fun network(deadline: Long): List<Found> {
        val hosts = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp }
            .flatMap { it.inetAddresses.toList() }
            .filter { it is Inet4Address && it.isSiteLocalAddress }
            .flatMap { own ->
                val net = own.address.take(3).joinToString(".") { (it.toInt() and 0xFF).toString() }
                (1..254).map { "$net.$it" }
            }
            .distinct()
        val timeoutMs = (deadline - System.currentTimeMillis()).coerceAtLeast(1)
        if (hosts.isEmpty()) return emptyList()
        val pool = Executors.newFixedThreadPool(hosts.size)
        try {
            val probes = hosts.map { host ->
                Callable { host.takeIf { NetworkPrinter.answers(it, RAW_PORT, timeoutMs.toInt()) } }
            }
            return pool.invokeAll(probes, timeoutMs, TimeUnit.MILLISECONDS)
                .mapNotNull { probe -> runCatching { probe.get() }.getOrNull() }
                .map { Found("net", it, host = it, port = RAW_PORT) }
        } finally {
            pool.shutdownNow()
        }
    }
}
