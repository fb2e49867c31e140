package com.raldavel.pos.printers

import com.getcapacitor.JSObject

/**
 * The result of a printing action: `ok`, plus a `reason` code when
 * it is not, and a message.
 */
data class Outcome(val ok: Boolean, val reason: String?, val message: String) {

    fun toJS(): JSObject = JSObject().also {
        it.put("ok", ok)
        // Leaving reason out when null means an ok result carries only ok and message.
        if (reason != null) it.put("reason", reason)
        it.put("message", message)
    }

    companion object {
        /**
         * Only ok has no reason code; every failure factory sets one.
         */
        fun ok(message: String) = Outcome(true, null, message)
        fun unreachable(message: String) = Outcome(false, "UNREACHABLE", message)
        // A connection that died mid-job: the bytes may already
        // have printed.
        fun silent(message: String) = Outcome(false, "SILENT", message)
        fun noPermission(message: String) = Outcome(false, "NO_PERMISSION", message)
        fun noPrinter(message: String) = Outcome(false, "NO_PRINTER", message)
        // The request was refused before any printer was contacted.
        fun badJob(message: String) = Outcome(false, "BAD_JOB", message)
    }
}
