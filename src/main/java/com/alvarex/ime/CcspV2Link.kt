/*
 * Bundles roster, peer, address and key pair; data-class equality compares ByteArray fields by
 * reference.
 */
package com.alvarex.ime

import java.util.UUID

data class CcspV2Link(
    val roster: CcspV2Roster,
    val peer: UUID,
    val address: String,
    val port: Int,
    val encryptionSpki: ByteArray,
    val encryptionPrivate: ByteArray,
    val peerName: String? = null,
    val chain: List<CcspV2SignedRoster>? = null,
)
