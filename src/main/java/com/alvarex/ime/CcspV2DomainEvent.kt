/*
 * Builds, signs, parses and verifies a versioned event that carries an opaque payload for one
 * domain between two roster devices. frame() encodes the fields with body(), signs the labelled
 * bytes from signingBytes() and wraps both in a four-element tuple. parseFrame() reverses this and
 * requires that re-encoding reproduce the received body. verifies() checks timing, epoch,
 * membership, permissions and revocation before the ECDSA signature.
 */
package com.alvarex.ime

import java.security.Signature
import java.util.UUID

data class CcspV2DomainEvent(
    val eventId: UUID,
    val groupId: UUID,
    val senderId: UUID,
    val recipientId: UUID,
    val rosterEpoch: Long,
    val senderSequence: Long,
    val createdAt: Long,
    val expiresAt: Long,
    val domain: Int,
    val payload: ByteArray,
    val signature: ByteArray = ByteArray(0)
) {
    fun eligibleAt(now: Long): Boolean {
        // Lifetime is capped at 86,400,000 ms and creation may be at most 300,000 ms ahead of now;
        // e.g. createdAt 400,000 with now 0 fails.
        if (rosterEpoch <= 0 || senderSequence <= 0 || createdAt < 0 || expiresAt <= createdAt ||
            expiresAt - createdAt > 86_400_000L || createdAt - now > 300_000L || now > expiresAt) return false
        return domain in 1..2 && payload.size in 1..1_048_576
    }

    fun body(): ByteArray {
        // Checking at createdAt makes the skew and expiry tests pass, so only field ranges, domain
        // and payload size can throw IllegalArgumentException here.
        require(eligibleAt(createdAt))
        val c = CcspCborWriter()
        c.tuple(11)
        c.uint(2L)
        c.id(eventId); c.id(groupId); c.id(senderId); c.id(recipientId)
        c.uint(rosterEpoch); c.uint(senderSequence); c.uint(createdAt); c.uint(expiresAt)
        c.uint(domain.toLong()); c.bytes(payload)
        return c.finish()
    }

    fun frame(identity: CcspV2Identity): ByteArray {
        require(senderId == identity.deviceId)
        val inner = body()
        val c = CcspCborWriter()
        c.tuple(4)
        c.uint(2L)
        c.uint(KIND)
        c.bytes(inner)
        // The signature covers the labelled wrapper, not the bare body bytes.
        c.bytes(identity.sign(signingBytes(inner)))
        return c.finish()
    }

    fun verifies(roster: CcspV2Roster, localDevice: UUID, now: Long): Boolean {
        if (!eligibleAt(now) || groupId != roster.groupId || rosterEpoch != roster.epoch ||
            recipientId != localDevice || senderId == localDevice) return false
        // The upper bound matches the 72-byte cap in parseFrame; a revoked sender or a revoked
        // local device rejects outright.
        if (signature.size !in 8..72 ||
            roster.revoked.contains(senderId) || roster.revoked.contains(localDevice)) return false
        // Sender needs permission bit 1, the local device permission bit 2
        val sender = roster.members.singleOrNull { it.deviceId == senderId && (it.permissions and CcspV2SignedEvent.SEND) != 0 } ?: return false
        // singleOrNull above fails if the sender matches twice, but any matching entry for the
        // local device suffices.
        roster.members.firstOrNull { it.deviceId == localDevice && (it.permissions and CcspV2SignedEvent.RECEIVE) != 0 } ?: return false
        // Any exception, from key decoding or a malformed signature, yields false.
        return runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(checkNotNull(ecKey(sender.signingSpki)))
                update(signingBytes(body()))
                verify(signature)
            }
        }.getOrDefault(false)
    }

    companion object {
        const val KIND = 17L
        fun signingBytes(body: ByteArray): ByteArray {
            val c = CcspCborWriter()
            c.tuple(2); c.text("CCSP/2/DomainUpdate"); c.bytes(body)
            return c.finish()
        }
        fun parseFrame(frame: ByteArray): CcspV2DomainEvent {
            val f = CcspV2Wire.Reader(frame)
            require(f.arraySize(4) == 4 && f.uint() == 2L && f.uint() == KIND)
            val body = f.bytes(CcspV2Wire.MAX_FRAME)
            val sig = f.bytes(72)
            f.finish()
            val r = CcspV2Wire.Reader(body)
            require(r.arraySize(11) == 11 && r.uint() == 2L)
            // Argument order mirrors the field order written by body().
            val value = CcspV2DomainEvent(r.id(), r.id(), r.id(), r.id(), r.uint(), r.uint(), r.uint(), r.uint(), r.uint().toInt(), r.bytes(1_048_576), sig)
            r.finish()
            // Reject non-canonical encodings
            require(value.body().contentEquals(body))
            return value
        }
    }
}
