package com.raldavel.pos.printers

import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Sends raw print bytes to a network printer over TCP. */
object NetworkPrinter {
    private const val CONNECT_MS = 4_000
    private const val WRITE_MS = 15_000

    /**
     * A printer has to be on the shop's own network: only site-local,
     * link-local or IPv6 unique-local addresses are accepted.
     */
    private fun onShopNetwork(host: String): Boolean = try {
        // A host name is resolved here, so the check applies to the address it resolves to.
        val a = InetAddress.getByName(host)
        a.isSiteLocalAddress || a.isLinkLocalAddress || isUniqueLocalV6(a)
    } catch (_: UnknownHostException) {
        false
    }

    private fun isUniqueLocalV6(a: InetAddress): Boolean {
        if (a !is Inet6Address) return false
        val first = a.address.firstOrNull() ?: return false
        // Unique-local is fc00::/7: masking the lowest bit of the first byte lets both 0xFC and
        // 0xFD match.
        return (first.toInt() and 0xFE) == 0xFC
    }

    fun send(host: String, port: Int, bytes: ByteArray): Outcome {
        if (!onShopNetwork(host)) {
            return Outcome.badJob(
                "A printer has to be on this shop's own network. " +
                "$host is not an address on it.",
            )
        }
        val socket = Socket()
        var receiptMayExist = false
        return try {
            socket.connect(InetSocketAddress(host, port), CONNECT_MS)
            // Set straight after connect, so every later failure is reported as silent rather than
            // unreachable.
            receiptMayExist = true
            socket.soTimeout = WRITE_MS
            socket.tcpNoDelay = true
            // Once connected, a failure means the bytes may already
            // have printed, so it is reported differently from a
            // printer that never answered.
            socket.getOutputStream().apply {
                write(bytes)
                flush()
            }
            Outcome.ok("Sent ${bytes.size} bytes to $host:$port.")
        } catch (_: SocketTimeoutException) {
            if (receiptMayExist) {
                Outcome.silent("The printer stopped responding part-way through.")
            } else {
                Outcome.unreachable("No printer answered at $host:$port.")
            }
        } catch (_: IOException) {
            if (receiptMayExist) {
                Outcome.silent("The connection to the printer failed mid-job.")
            } else {
                Outcome.unreachable("Could not reach $host:$port.")
            }
        } finally {
            // A failed close is ignored so it cannot replace the outcome already chosen.
            try { socket.close() } catch (_: IOException) {}
        }
    }

    /** True when `host:port` accepts a connection within `timeoutMs`. */
    fun answers(host: String, port: Int, timeoutMs: Int): Boolean =
        try {
            // use closes the socket whether or not the connect succeeds.
            Socket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            true
        } catch (_: IOException) {
            false
        }
}
