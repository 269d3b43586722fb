package com.alvarex.ime

/**
 * One form of a clip offer: its MIME type, size and SHA-256, a PNG thumbnail (or empty), the file
 * tree for file offers, and the content itself when the offer is small enough to travel inline.
 */
class CcspRichRepresentation internal constructor(
    val mime: String,
    val size: Long,
    val digest: ByteArray,
    val thumbnail: ByteArray,
    internal val tree: List<CcspRichTreeItem>,
    val inline: ByteArray,
)
