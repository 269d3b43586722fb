/*
 * Validates signed membership rosters. A genesis roster is checked against a pinned signing key.
 * Each later roster is checked against its predecessor and must be signed by one of that
 * predecessor's unrevoked administrators. fromFrame decodes a wire frame into roster, signer and
 * signature. choose keeps the candidates that verify as successors and picks one by digest.
 */
package com.alvarex.ime

import java.io.IOException
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.util.UUID

data class CcspV2SignedRoster(val roster: CcspV2Roster, val signer: UUID, val signature: ByteArray) {
    fun signingBytes(): ByteArray = CcspCborWriter().also {
        it.tuple(3); it.text("CCSP/2/Roster"); it.id(signer); it.bytes(roster.canonical())
    }.finish()

    fun verifiesGenesis(pinnedKey: ByteArray): Boolean {
        if (roster.epoch != 1L || !roster.previousDigest.contentEquals(ByteArray(32)) ||
            roster.administrators.isEmpty() || roster.members.none { it.deviceId == signer } ||
            roster.members.isEmpty() || roster.revoked.isNotEmpty() ||
            roster.members.map(CcspV2Member::deviceId).toSet().also {
                // This return exits verifiesGenesis itself, so duplicate device IDs or an
                // administrator who is not a member fail the check.
                if (it.size != roster.members.size || !it.containsAll(roster.administrators)) return false
            }.any { deviceId ->
                val member = roster.members.single { it.deviceId == deviceId }
                ecKey(member.signingSpki) == null || ecKey(member.encryptionSpki) == null
            } ||
            !roster.members.single { it.deviceId == signer }.signingSpki.contentEquals(pinnedKey)) return false
        val key = ecKey(pinnedKey) ?: return false
        return verifySignature(key)
    }

    fun verifiesAfter(previous: CcspV2Roster): Boolean {
        // Excluding Long.MAX_VALUE keeps previous.epoch + 1 from overflowing, and the revoked set
        // may only grow.
        if (roster.groupId != previous.groupId || previous.epoch !in 1..Long.MAX_VALUE - 1 ||
            roster.epoch != previous.epoch + 1 || !roster.previousDigest.contentEquals(previous.digest()) ||
            previous.members.none { it.deviceId == signer } || signer in previous.revoked ||
            signer !in previous.administrators ||
            roster.administrators.isEmpty() || roster.members.isEmpty() ||
            !roster.revoked.containsAll(previous.revoked) || signature.size !in 8..72) return false
        val nextDevices = roster.members.map(CcspV2Member::deviceId).toSet()
        // A device may not be both a member and revoked, and every earlier member must either stay
        // or be revoked rather than just vanish.
        if (nextDevices.size != roster.members.size || !nextDevices.containsAll(roster.administrators) ||
            nextDevices.any(roster.revoked::contains) ||
            previous.members.any { it.deviceId !in nextDevices && it.deviceId !in roster.revoked }) return false
        roster.members.forEach {
            if (it.permissions !in 0..3 || ecKey(it.signingSpki) == null || ecKey(it.encryptionSpki) == null) return false
        }
        // The key comes from the previous roster, so a new roster cannot authorise itself with a
        // key it introduces.
        val key = ecKey(previous.members.singleOrNull { it.deviceId == signer }?.signingSpki ?: return false) ?: return false
        return verifySignature(key)
    }

    private fun verifySignature(key: ECPublicKey): Boolean =
        runCatching {
            Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(signingBytes()); verify(signature) }
        }.getOrDefault(false)

    companion object {
        @Throws(IOException::class)
        fun fromFrame(frame: ByteArray): CcspV2SignedRoster {
            val reader = CcspV2Wire.Reader(frame)
            // The frame is a five-element array opening with 2 and 3, followed by the roster
            // bytes, the signer ID and a signature of at most 72 bytes.
            if (reader.arraySize(5) != 5 || reader.uint() != 2L || reader.uint() != 3L)
                throw IOException("Roster frame expected")
            val decoded = CcspV2SignedRoster(CcspV2Roster.decode(reader.bytes(CcspV2Wire.MAX_FRAME)), reader.id(), reader.bytes(72))
            reader.finish(); return decoded
        }

        fun choose(previous: CcspV2Roster, candidates: List<CcspV2SignedRoster>): CcspV2SignedRoster? =
            candidates.filter { it.verifiesAfter(previous) }.maxWithOrNull { a, b ->
                val x = a.roster.digest(); val y = b.roster.digest()
                // Digests compare as unsigned bytes from the first difference, so 0x80 ranks above
                // 0x7f; the verified candidate with the highest digest wins.
                x.indices.firstOrNull { x[it] != y[it] }?.let { (x[it].toInt() and 0xff).compareTo(y[it].toInt() and 0xff) } ?: 0
            }
    }
}
