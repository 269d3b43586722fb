/*
 * Verifies a signed clipboard event against a roster. Group, epoch, recipient and permission bits
 * are checked first. Then an ECDSA signature is checked over a labelled CBOR tuple, or over the
 * attached offer's bytes when an offer body is present.
 */
package com.alvarex.ime

import java.security.Signature
import java.util.UUID

data class CcspV2SignedEvent(
    val event: CcspV2Event,
    val signature: ByteArray,
    val offerBody: ByteArray? = null,
    val representations: List<CcspRichRepresentation> = emptyList()
) {
    companion object {
        const val SEND = 1
        const val RECEIVE = 2

        /**
         * The label string binds the signature to this message kind.
         */
        fun signingBytes(event: CcspV2Event): ByteArray = CcspCborWriter().also {
            it.tuple(2); it.text("CCSP/2/ClipboardEvent"); it.bytes(CcspV2Wire.encode(event))
        }.finish()
    }

    fun verifies(roster: CcspV2Roster, localDevice: UUID, now: Long): Boolean {
        if (event.groupId != roster.groupId || event.rosterEpoch != roster.epoch ||
            localDevice != event.recipientId || event.senderId == localDevice || signature.size !in 8..72) return false
        // singleOrNull rejects a sender listed twice as well as one lacking the SEND bit; a
        // permissions value of 3 carries both bits.
        val sender = roster.members.singleOrNull { it.deviceId == event.senderId && it.permissions and SEND != 0 } ?: return false
        val receiver = roster.members.singleOrNull { it.deviceId == localDevice && it.permissions and RECEIVE != 0 } ?: return false
        if (event.senderId in roster.revoked || localDevice in roster.revoked ||
            !event.eligibleAt(now, receiver.recipient)) return false
        // An unparsable key, or any exception thrown during verification, yields false.
        return ecKey(sender.signingSpki)?.let { key -> runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key); update(offerBody?.let(CcspV2ClipOffer::signingBytes) ?: signingBytes(event)); verify(signature)
            }
        }.getOrDefault(false) } ?: false
    }
}
