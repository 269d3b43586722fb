/*
 * Encodes and decodes a group roster in one canonical CBOR form and hashes it with SHA-256.
 * Encoding sorts members, administrators and revoked ids by their string form, so equal content
 * always gives equal bytes. decode parses, builds the roster, then re-encodes and compares with
 * the input, rejecting any body that is not already canonical. ecKey separately accepts only X.509
 * EC keys with one fixed group order.
 */
package com.alvarex.ime

import java.io.IOException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

// Roster primitives with canonical encoding.
data class CcspV2Roster(
    val groupId: UUID, val epoch: Long, val previousDigest: ByteArray,
    val members: List<CcspV2Member>, val administrators: Set<UUID>, val revoked: Set<UUID>
) {
    fun canonical(): ByteArray = CcspCborWriter().apply {
        tuple(6); uint(2); id(groupId); uint(epoch); bytes(previousDigest)
        tuple(members.size)
        // Sorting by string form makes list and set order irrelevant to the output.
        members.sortedBy { it.deviceId.toString() }.forEach { member ->
            tuple(5); id(member.deviceId); bytes(member.signingSpki); bytes(member.encryptionSpki)
            // Any recipient other than IMMEDIATE encodes as 2.
            uint(member.permissions.toLong()); uint(if (member.recipient == CcspRecipient.IMMEDIATE) 1 else 2)
        }
        tuple(2); tuple(administrators.size); administrators.sortedBy { it.toString() }.forEach { id(it) }
        tuple(revoked.size); revoked.sortedBy { it.toString() }.forEach { id(it) }
    }.finish()
    /**
     * Hashes the canonical bytes, so the digest is independent of member or set order.
     */
    fun digest(): ByteArray = MessageDigest.getInstance("SHA-256").digest(canonical())
    companion object {
        fun decode(body: ByteArray): CcspV2Roster {
            val reader = CcspV2Wire.Reader(body)
            if (reader.arraySize(6) != 6 || reader.uint() != 2L) throw IOException("Invalid roster header")
            val group = reader.id(); val epoch = reader.uint(); val previousDigest = reader.bytes(32)
            // The epoch must be at least 1, and the previous digest must be exactly 32 bytes.
            if (epoch < 1L || previousDigest.size != 32) throw IOException("Invalid roster version")
            val members = List(reader.arraySize(131_072)) {
                if (reader.arraySize(5) != 5) throw IOException("Invalid member")
                val deviceId = reader.id(); val signingSpki = reader.bytes(128)
                val encryptionSpki = reader.bytes(128); val permissions = reader.uint()
                if (permissions > 3) throw IOException("Invalid permissions")
                val recipient = when (reader.uint()) {
                    1L -> CcspRecipient.IMMEDIATE; 2L -> CcspRecipient.INBOX
                    else -> throw IOException("Invalid recipient type")
                }
                CcspV2Member(deviceId, signingSpki, encryptionSpki, permissions.toInt(), recipient)
            }
            if (reader.arraySize(2) != 2) throw IOException("Invalid roster metadata")
            // Duplicates collapse in toSet; re-encoding then yields a shorter array, so the
            // canonical check below rejects them.
            val administrators = List(reader.arraySize(131_072)) { reader.id() }.toSet()
            val revoked = List(reader.arraySize(131_072)) { reader.id() }.toSet()
            return CcspV2Roster(group, epoch, previousDigest, members, administrators, revoked)
                .also { if (!it.canonical().contentEquals(body)) throw IOException("Noncanonical roster") }
        }
    }
}
fun ecKey(spki: ByteArray): ECPublicKey? = try {
    // Sizes outside 64 to 128 bytes fail here and end up as null through the catch.
    require(spki.size in 64..128)
    val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki)) as ECPublicKey
    // Only keys whose curve order equals this constant are accepted.
    require(key.params.order.toString(16) ==
        "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551")
    key
} catch (_: Throwable) { null }
