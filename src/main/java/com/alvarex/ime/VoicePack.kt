/*
 * Describes one voice pack: its file, SHA-256 checksum, sizes, whether it is required, and an
 * optional ABI.
 */
package com.alvarex.ime

data class VoicePack(
    val id: String,
    val title: String,
    val file: String,
    val sha256: String,
    val size: Long,
    val installedSize: Long,
    val required: Boolean,
    val abi: String? = null,
)
