package com.alvarex.ime

import java.util.UUID

/** A roster member with its signing and encryption public keys. */
data class CcspV2Member(
    val deviceId: UUID,
    val signingSpki: ByteArray,
    val encryptionSpki: ByteArray,
    val permissions: Int,
    val recipient: CcspRecipient,
)
