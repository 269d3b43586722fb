/*
 * Builds a SHA-256 transcript of a pairing exchange and derives a six-digit code and signed-off
 * confirmation bytes from it. create parses the phase-1 request and the phase-2 challenge with
 * pairReader, checks both hellos against the joining member and the invitation's administrator,
 * and hashes a fixed 7-tuple. Any failed check throws IOException through requireWire. The private
 * digest is shared by code and confirmation, so both sides get matching results only from
 * byte-identical inputs.
 */
package com.alvarex.ime

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

/**
 * CCSP/2 pairing transcript and six-decimal confirmation codes.
 */
class CcspV2PairTranscript private constructor(private val digest: ByteArray) {
    /**
     * The first four digest bytes are read big-endian, then reduced unsigned modulo 1,000,000 and
     * zero-padded; for example 0xFFFFFFFF gives 4294967295, which yields "967295", and 0x00000F42
     * yields "003906".
     */
    val code: String get() = Integer.toUnsignedString(
        Integer.remainderUnsigned(ByteBuffer.wrap(digest).int, 1_000_000)).padStart(6, '0')

    /**
     * Embeds the full digest, not just the short code, with 1 for approved and 0 for declined.
     */
    fun confirmation(approved: Boolean): ByteArray = CcspCborWriter().apply {
        tuple(3); text("CCSP/2/PairConfirm"); bytes(digest); uint(if (approved) 1 else 0)
    }.finish()

    companion object {
        fun create(
            request: ByteArray, challenge: ByteArray, joiningHello: ByteArray, administratorHello: ByteArray
        ): CcspV2PairTranscript {
            // Read the invitation, the joining member and the nonce from the request.
            val (group, requestReader) = pairReader(request, 1, 3)
            val invitationBody = requestReader.bytes(2_048)
            val invitation = CcspV2Invitation.decode(invitationBody)
            requireWire(invitation.id == group)
            val memberStart = requestReader.position()
            requireWire(requestReader.arraySize(5) == 5)
            val joining = requestReader.id()
            val signing = requestReader.bytes(128)
            val encryption = requestReader.bytes(128)
            requireWire(ecKey(signing) != null && ecKey(encryption) != null)
            val permissions = requestReader.uint()
            requireWire(permissions in 0..3 && requestReader.uint() in 1..2)
            // Slices the raw received bytes of the five-field member, so the transcript hashes
            // them exactly as sent, not as re-encoded.
            val memberBytes = request.copyOfRange(memberStart, requestReader.position())
            val memberNonce = requestReader.bytes(32)
            // bytes(32) only caps the length, so the size check demands exactly 32 bytes; finish
            // then rejects trailing data.
            requireWire(memberNonce.size == 32); requestReader.finish()

            // The challenge carries a nonce for the same group; both hellos must match the pairing parties.
            val (challengeGroup, challengeReader) = pairReader(challenge, 2, 1)
            val nonce = challengeReader.bytes(32)
            requireWire(challengeGroup == group && nonce.size == 32); challengeReader.finish()
            // The joiner may not claim the administrator's id, and each hello must name its own
            // party.
            requireWire(joining != invitation.administrator &&
                helloId(joiningHello) == joining && helloId(administratorHello) == invitation.administrator)
            val cbor = CcspCborWriter().apply {
                tuple(7); text("CCSP/2/Pair"); bytes(invitationBody)
                // encoded inserts memberBytes as already-encoded CBOR rather than wrapping them as
                // a byte string.
                encoded(memberBytes); bytes(memberNonce); bytes(nonce)
                bytes(joiningHello); bytes(administratorHello)
            }.finish()
            return CcspV2PairTranscript(MessageDigest.getInstance("SHA-256").digest(cbor))
        }
        private fun helloId(body: ByteArray): UUID {
            val reader = CcspV2Wire.Reader(body)
            // A hello is a nine-element array whose first two values must be 2 and 1.
            requireWire(reader.arraySize(9) == 9 && reader.uint() == 2L && reader.uint() == 1L)
            val minimum = reader.uint(); val maximum = reader.uint()
            // The advertised version range must include 2, for example minimum 1 and maximum 3
            // passes, minimum 3 fails.
            requireWire(minimum <= 2 && maximum >= 2)
            requireWire(reader.uint() <= 15 && reader.uint() in 1024..2_097_152 && reader.uint() in 10..120)
            val id = reader.id(); requireWire(reader.bytes(32).size == 32); reader.finish(); return id
        }
    }
}
