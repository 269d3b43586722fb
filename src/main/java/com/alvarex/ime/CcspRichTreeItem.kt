/*
 * Holds one tree entry: path, directory flag, size, modification time and digest.
 */
package com.alvarex.ime

internal data class CcspRichTreeItem internal constructor(
    val path: String,
    val directory: Boolean,
    val size: Long,
    val modified: Long,
    val digest: ByteArray
)
