/*
 * Holds invite fields and converts them to and from slash-separated text, with parse returning
 * null on any malformed input.
 */
package com.alvarex.ime

data class CcspInvite(
    val address: String,
    val port: Int,
    val pin: String,
    val token: String,
) {
    fun encode() = "" + "$address/$port/$pin/$token"

    companion object {
        fun parse(raw: String): CcspInvite? {
            // The length cap is checked before trimming, so surrounding whitespace counts toward
            // the 160 characters.
            if (raw.length > 160) return null
            val parts = raw.trim().split('/')
            if (parts.size != 6 ||
                parts[0] != "" ||
                parts[1] != "1"
            ) return null
            // The address must be a dotted IPv4 literal made of plain ASCII digits.
            val octets = parts[2].split('.')
            // "010" passes as 10, while "+1" fails the digit test although toIntOrNull accepts it.
            if (octets.size != 4 || octets.any { it.length !in 1..3 || it.toIntOrNull() !in 0..255 || !it.all { c -> c in '0'..'9' } }) {
                return null
            }
            val port = parts[3].toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            if (!parts[4].matches(Regex("")) ||
                !parts[5].matches(Regex(""))
            ) return null
            return CcspInvite(parts[2], port, parts[4], parts[5])
        }
    }
}
