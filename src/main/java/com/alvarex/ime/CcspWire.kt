/*
 * Writes a text event as fixed binary fields (UUID as two longs, creation time, UTF-8 length and
 * bytes, sequence) and reads them back in that order. Reading rejects bad lengths, stale or future
 * timestamps, blank text and nonpositive sequences.
 */
package com.alvarex.ime

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.util.UUID

object CcspWire {
    const val VERSION = 0x43435301
    const val PUT = 2
    const val PROBE = 3
    /**
     * One hour in milliseconds.
     */
    const val TTL = 3_600_000L
    const val MAX_BYTES = 65_536

    const val PAIR = 1
    const val SAVED = 1
    const val REJECTED = 0

    /**
     * newEncoder throws on unencodable input such as a lone surrogate, which validText turns into
     * false.
     */
    private fun encode(text: String): ByteBuffer = Charsets.UTF_8
        .newEncoder()
        .encode(CharBuffer.wrap(text))

    // CCSP strings must be non-blank, encodable as UTF-8 and bounded in
    // UTF-8 bytes before they can traverse the wire.
    fun validText(text: String): Boolean =
        text.length <= MAX_BYTES && text.isNotBlank() &&
        runCatching { encode(text).remaining() <= MAX_BYTES }.getOrDefault(false)

    fun writeEvent(output: DataOutputStream, event: CcspEvent) {
        require(validText(event.text))
        val id = UUID.fromString(event.id); val bytes = encode(event.text)
        output.writeLong(id.mostSignificantBits)
        output.writeLong(id.leastSignificantBits)
        output.writeLong(event.created)
        output.writeInt(bytes.remaining())
        // Only the bytes from position to limit are written, because the backing array may be
        // longer.
        output.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining())
        output.writeLong(event.sequence)
    }

    fun readEvent(input: DataInputStream, now: Long): CcspEvent {
        val id = UUID(input.readLong(), input.readLong()).toString()
        val created = input.readLong()
        // length is checked before the buffer is allocated, so a negative or huge value fails as
        // an IOException.
        val length = input.readInt()
        // Reject timestamps more than five minutes in the future or older than TTL.
        if (length !in 1..MAX_BYTES || created > now + 5 * 60_000L || now - TTL > created)
            // For example, with now at 10,000,000, created must lie within 6,400,000..10,300,000.
            throw IOException("Invalid event")
        val text = Charsets.UTF_8.newDecoder()
            .decode(ByteBuffer.wrap(ByteArray(length).also(input::readFully))).toString()
        val sequence = input.readLong()
        if (text.isBlank() || sequence <= 0) throw IOException("Invalid payload")
        return CcspEvent(id, created, text, sequence)
    }

    /**
     * An age of 2999 gives false and 3000 gives true; sensitive content never applies.
     */
    fun shouldApply(localCopyAge: Long, sensitive: Boolean): Boolean =
        localCopyAge >= 3000 && !sensitive
}
