/*
 * Carries one pairing step: a request id, a stage, a device name and an optional code.
 */
package com.alvarex.ime

data class SyncPairingEvent(
    val requestId: String,
    val stage: String,
    val deviceName: String,
    val code: String? = null,
)
