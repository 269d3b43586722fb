/*
 * Turns one text event into an 11-element CBOR array and back, and moves such byte arrays over a
 * stream behind a 4-byte length prefix. decode reads the fields through Reader in the order encode
 * writes them, then re-encodes the event and requires byte-for-byte equality with the input. As a
 * result, only the exact canonical encoding is accepted.
 */
package com.alvarex.ime

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID

object CcspV2Wire {
    /**
     * This is 2 MiB, and it bounds frame sizes in decode, readFrame and writeFrame.
     */
    const val MAX_FRAME = 2_097_152
    private const val TEXT_EVENT = 1

    fun encode(event: CcspV2Event): ByteArray {
        // These requirements mirror decode's post-read checks, but a violation here throws
        // IllegalArgumentException rather than IOException.
        require(event.rosterEpoch > 0 && event.senderSequence > 0)
        require(event.createdAt >= 0 && event.eligibleAt(event.createdAt, CcspRecipient.INBOX))
        require(validText(event.payload))
        return CcspCborWriter().run {
            // The eleven elements are version 2, the kind, four identifiers, four unsigned
            // integers and the payload.
            tuple(11)
            uint(2)
            uint(TEXT_EVENT.toLong())
            id(event.eventId)
            id(event.groupId)
            id(event.senderId)
            id(event.recipientId)
            uint(event.rosterEpoch)
            uint(event.senderSequence)
            uint(event.createdAt)
            uint(event.expiresAt)
            text(event.payload)
            finish()
        }
    }

    fun decode(frame: ByteArray): CcspV2Event {
        if (frame.size !in 1..MAX_FRAME) throw IOException("Invalid CCSP frame size")
        val reader = Reader(frame)
        // Each condition consumes bytes, so short-circuiting stops reading at the first mismatch.
        if (reader.readHeader(4) != 11L || reader.uint() != 2L || reader.uint() != TEXT_EVENT.toLong()) {
            throw IOException("Unsupported CCSP tuple")
        }
        // Kotlin evaluates arguments in call-site order, so this order must match the writes in
        // encode.
        val event = CcspV2Event(
            eventId = reader.id(),
            groupId = reader.id(),
            senderId = reader.id(),
            recipientId = reader.id(),
            rosterEpoch = reader.uint(),
            senderSequence = reader.uint(),
            createdAt = reader.uint(),
            expiresAt = reader.uint(),
            payload = reader.text()
        )
        // Re-encoding also rejects trailing bytes: a valid frame with one extra byte appended
        // decodes, but it differs in length from encode's output.
        if (event.rosterEpoch <= 0 || event.senderSequence <= 0 || !validText(event.payload) ||
            !event.eligibleAt(event.createdAt, CcspRecipient.INBOX) ||
            !encode(event).contentEquals(frame)
        ) {
            throw IOException("Invalid or noncanonical CCSP event")
        }
        return event
    }

    fun readFrame(input: DataInputStream): ByteArray {
        // readInt yields a signed big-endian length, so negative or oversized values fail before
        // any allocation.
        val size = input.readInt()
        if (size !in 1..MAX_FRAME) {
            throw IOException("Invalid CCSP frame size")
        }
        return ByteArray(size).also(input::readFully)
    }

    fun writeFrame(output: DataOutputStream, frame: ByteArray) {
        require(frame.size in 1..MAX_FRAME)
        output.writeInt(frame.size)
        output.write(frame)
    }

    // CCSP strings must contain no NUL, must not start with the protocol
    // prefix, and must pass the base text rules.
    private fun validText(value: String): Boolean =
        !value.contains('\u0000') &&
            !value.startsWith("CCSP-LAN/2/") &&
            CcspWire.validText(value)

    class Reader(private val data: ByteArray) {
        private val input = DataInputStream(ByteArrayInputStream(data))

        // Reads a CBOR head of the given major type and rejects non-minimal length encodings.
        fun readHeader(major: Int): Long {
            val initial = input.readUnsignedByte()
            // The top three bits hold the CBOR major type; for example, 0x8B is major 4 (array)
            // with additional value 11.
            if (initial ushr 5 != major) throw IOException("Unexpected CBOR type")
            val additional = initial and 31
            val value = when (additional) {
                in 0..23 -> additional.toLong()
                24 -> input.readUnsignedByte().toLong()
                25 -> input.readUnsignedShort().toLong()
                26 -> input.readInt().toLong() and 0xffffffffL
                27 -> input.readLong()
                else -> throw IOException("Unsupported CBOR length")
            }
            val minimum = when (additional) {
                24 -> 24L
                25 -> 256L
                26 -> 65536L
                27 -> 4294967296L
                else -> 0L
            }
            // Each width must be necessary: 0x18 0x05 encodes 5, which fits in the initial byte,
            // so it fails against minimum 24. An eight-byte value of 2^63 or more reads as
            // negative and also fails.
            if (value < minimum) throw IOException("Invalid CBOR integer width")
            return value
        }

        fun uint(): Long = readHeader(0)

        fun arraySize(max: Int): Int {
            // The Long is compared before toInt, so a huge declared size cannot wrap into a small
            // int.
            val size = readHeader(4); if (size > max) throw IOException("CCSP array exceeds limit")
            return size.toInt()
        }

        fun bytes(max: Int): ByteArray {
            val size = readHeader(2); if (size > max) throw IOException("CCSP bytes exceed limit")
            return ByteArray(size.toInt()).also(input::readFully)
        }

        fun id(): UUID {
            if (readHeader(2) != 16L) throw IOException("Invalid CCSP identifier")
            return UUID(input.readLong(), input.readLong())
        }

        fun text(max: Int = CcspWire.MAX_BYTES): String {
            val size = readHeader(3)
            if (size !in 1..max.toLong()) throw IOException("Invalid CCSP payload length")
            // A decoder from newDecoder throws CharacterCodingException, an IOException, on
            // malformed UTF-8 instead of substituting characters.
            return Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(ByteArray(size.toInt()).also(input::readFully))).toString()
        }

        fun position(): Int = data.size - input.available()

        fun finish() {
            if (input.available() != 0) throw IOException("Trailing CCSP bytes")
        }
    }
}
