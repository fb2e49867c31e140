package com.raldavel.pos.printers

import android.content.Context

/** A vendor's own printer driver. */
interface VendorDriver {
    fun name(): String
    fun handles(context: Context): Boolean
    /**
     * Returns an Outcome, so vendor failures use the same reason codes.
     */
    fun send(context: Context, bytes: ByteArray): Outcome
}
