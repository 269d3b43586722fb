/*
 * Shared envelope check for pairing frames and the IOException helper that every failed pairing
 * check throws.
 */
package com.alvarex.ime

import java.io.IOException
import java.util.UUID

fun pairReader(body: ByteArray, phase: Long, fieldCount: Int): Pair<UUID, CcspV2Wire.Reader> {
    val reader = CcspV2Wire.Reader(body)
    // The header must be a five-element array carrying 2, 2 and the expected phase.
    requireWire(reader.arraySize(5) == 5 && reader.uint() == 2L && reader.uint() == 2L && reader.uint() == phase)
    val group = reader.id(); requireWire(reader.arraySize(fieldCount) == fieldCount)
    // Returns the reader positioned at the first inner field, so callers read exactly fieldCount
    // fields next.
    return group to reader
}

internal fun requireWire(condition: Boolean) {
    if (!condition) throw IOException("Invalid CCSP pairing frame")
}
