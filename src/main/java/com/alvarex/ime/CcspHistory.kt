/*
 * Stores an event with its origin and receipt time, plus optional usage and raw bytes.
 */
package com.alvarex.ime

data class CcspHistory(
    val origin: String,
    val event: CcspEvent,
    val received: Long,
    val usage: String? = null,
    val rawOffer: ByteArray? = null,
)
