/*
 * Holds a text event sent from one device to another, whose maximum lifetime comes from the
 * recipient rather than a fixed cap.
 */
package com.alvarex.ime

import java.util.UUID

data class CcspV2Event(
    val eventId: UUID,
    val groupId: UUID,
    val senderId: UUID,
    val recipientId: UUID,
    val rosterEpoch: Long,
    val senderSequence: Long,
    val createdAt: Long,
    val expiresAt: Long,
    val payload: String,
    val rawOffer: ByteArray? = null
) {
    /**
     * Here a now equal to expiresAt already fails.
     */
    fun eligibleAt(now: Long, recipient: CcspRecipient): Boolean =
        now >= 0 && createdAt >= 0 && expiresAt > createdAt &&
        expiresAt - createdAt <= recipient.ttlMillis && createdAt - now <= 300_000L && now < expiresAt
}
