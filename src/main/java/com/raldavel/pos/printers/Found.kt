package com.raldavel.pos.printers

/** One printer found by a search. */
data class Found(
    val kind: String,
    val name: String,
    val host: String? = null,
    val port: Int? = null,
    val address: String? = null,
)
