package com.raldavel.pos.printers

import android.content.Context

/** The printer built into the terminal, reached through the vendor drivers this app knows. */
object BuiltInPrinter {
    /** Tried in this order; the first that handles the device is its driver. */
    private val drivers: List<VendorDriver> = listOf(UsbPrinterDriver)

    fun driver(context: Context): VendorDriver? = drivers.firstOrNull { it.handles(context) }

    fun present(context: Context): Boolean = driver(context) != null

    fun send(context: Context, bytes: ByteArray): Outcome =
        driver(context)?.send(context, bytes)
            ?: Outcome.noPrinter("This device has no built-in printer.")
}
