/*
 * Builds and parses ClipOffer frames and prepares them for signing, handing rich bodies to
 * CcspRichClip. inlineText encodes one plain-text event as a ten-field CBOR tuple. parseFrame
 * unwraps a four-element frame and keeps the raw body and signature next to the parsed event.
 * signingBytes pairs a body with a fixed label.
 */
package com.alvarex.ime

import java.security.MessageDigest
import java.io.IOException

internal object CcspV2ClipOffer {
    const val CAPABILITY = 8L
    const val KIND = 9L
    private const val MIME = "text/plain;charset=utf-8"
    const val INLINE_LIMIT = 1048576

    fun encode(event: CcspV2Event, representations: List<CcspRichRepresentation>): ByteArray = CcspRichClip.encode(event, representations)

    fun parseBodyRepresentations(body: ByteArray): List<CcspRichRepresentation> = CcspRichClip.parse(body).second

    /**
     * Text passes only if it is non-blank, has no NUL, lacks the CCSP-LAN/ prefix, can be encoded,
     * and fits INLINE_LIMIT in both chars and UTF-8 bytes. For example, 1,048,576 two-byte
     * characters pass the char check but fail the byte check.
     */
    fun validText(text: String): Boolean =
        text.length <= INLINE_LIMIT &&
            text.isNotBlank() &&
            !text.contains('\u0000') &&
            !text.startsWith("CCSP-LAN/") &&
            Charsets.UTF_8.newEncoder().canEncode(text) &&
            text.toByteArray(Charsets.UTF_8).size <= INLINE_LIMIT
    fun inlineText(event: CcspV2Event): ByteArray {
        require(validText(event.payload) && event.rosterEpoch > 0 && event.senderSequence > 0)
        require(event.eligibleAt(event.createdAt, CcspRecipient.INBOX))
        val bytes = event.payload.toByteArray(Charsets.UTF_8)
        require(bytes.size in 1..INLINE_LIMIT)
        val writer = CcspCborWriter()
        writer.tuple(10)
        writer.uint(2L)
        writer.id(event.eventId)
        writer.id(event.groupId)
        writer.id(event.senderId)
        writer.id(event.recipientId)
        writer.uint(event.rosterEpoch)
        writer.uint(event.senderSequence)
        writer.uint(event.createdAt)
        writer.uint(event.expiresAt)
        // a single inline representation entry
        writer.tuple(1)
        // Representation fields in order: MIME, byte length, SHA-256 of the payload, an empty byte
        // string, an empty tuple, then the payload bytes.
        writer.tuple(6)
        writer.text(MIME)
        writer.uint(bytes.size.toLong())
        writer.bytes(MessageDigest.getInstance("SHA-256").digest(bytes))
        writer.bytes(byteArrayOf())
        writer.tuple(0)
        writer.bytes(bytes)
        return writer.finish()
    }

    fun parseFrame(frame: ByteArray): CcspV2SignedEvent {
        fun requireWire(value: Boolean) { if (!value) throw IOException("Invalid ClipOffer") }

        val reader = CcspV2Wire.Reader(frame)
        // Throws unless the array size read is 4 and the next two uints are 2 and KIND.
        requireWire(
            reader.arraySize(4) == 4 &&
                reader.uint() == 2L &&
                reader.uint() == KIND
        )
        val body = reader.bytes(CcspV2Wire.MAX_FRAME)
        val signature = reader.bytes(72)
        reader.finish()
        val (event, parsedRepresentations) = CcspRichClip.parse(body)
        return CcspV2SignedEvent(event, signature, body, parsedRepresentations)
    }

    fun signingBytes(body: ByteArray): ByteArray {
        val writer = CcspCborWriter()
        writer.tuple(2)
        writer.text("CCSP/2/ClipOffer")
        writer.bytes(body)
        return writer.finish()
    }
}
