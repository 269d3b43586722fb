/*
 * Appends CBOR items to an in-memory buffer. Each head byte puts the major type in its top three
 * bits and the value or length in the rest, and any payload follows. tuple writes only an array
 * header, so exactly that many items must be written after it. finish returns everything written
 * so far.
 */
package com.alvarex.ime

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.util.UUID

/** Minimal canonical CBOR encoder for the CCSP envelope fields we emit. */
class CcspCborWriter {
  private val bytes = ByteArrayOutputStream()
  private val out = DataOutputStream(bytes)

  fun tuple(size: Int) = head(4, size.toLong())
  fun uint(value: Long) = head(0, value)
  fun bytes(value: ByteArray) { head(2, value.size.toLong()); out.write(value) }
  fun id(value: UUID) {
    // A UUID becomes a 16-byte byte string: the most significant bits, then the least, both
    // big-endian.
    val raw = ByteBuffer.allocate(16).putLong(value.mostSignificantBits)
      .putLong(value.leastSignificantBits).array()
    bytes(raw)
  }
  fun text(value: String) {
    // The fresh encoder reports malformed input such as unpaired surrogates by throwing, rather
    // than replacing it.
    val encoded = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(value))
    val raw = ByteArray(encoded.remaining()).also(encoded::get)
    head(3, raw.size.toLong()); out.write(raw)
  }
  @Throws(IOException::class)
  fun encoded(value: ByteArray) { out.write(value) }
  fun finish(): ByteArray = bytes.toByteArray()

  /**
   * The argument picks the smallest form, e.g. uint(300) writes 0x19 then 0x01 0x2C.
   */
  private fun head(major: Int, value: Long) {
    require(value >= 0)
    val shifted = major shl 5
    when {
      value < 24 -> out.writeByte(shifted or value.toInt())
      value <= 0xff -> { out.writeByte(shifted or 24); out.writeByte(value.toInt()) }
      value <= 0xffff -> { out.writeByte(shifted or 25); out.writeShort(value.toInt()) }
      // toInt() can go negative here, but writeInt writes the same low 32 bits.
      value <= 0xffff_ffffL -> { out.writeByte(shifted or 26); out.writeInt(value.toInt()) }
      else -> { out.writeByte(shifted or 27); out.writeLong(value) }
    }
  }
}
