/*
 * Suggests up to three codes that differ from the input by one adjacent-letter swap. It does this
 * only for 4–12 lowercase letters that cannot already be split into known syllables.
 */
package com.alvarex.ime

/** Bounded recovery from one adjacent-transposition miss. */
class PinyinAssist(syllables: Set<String>) {
    /**
     * Only syllables containing one of "aeiouv" are kept.
     */
    private val syllables = syllables.filterTo(HashSet()) { it.any { c -> c in "aeiouv" } }

    private fun segmentable(code: String): Boolean {
        val reachable = BooleanArray(code.length + 1).also { it[0] = true }
        // Marks each prefix end that some syllable of at most 6 letters reaches from a reachable
        // start; with {"xi","an"}, "xian" reaches 2, then 4.
        for (end in 1..code.length) for (start in maxOf(0, end - 6) until end)
            if (reachable[start] && code.substring(start, end) in syllables) { reachable[end] = true; break }
        return reachable.last()
    }

    fun transpositions(code: String): List<String> {
        if (!codePattern.matches(code) || segmentable(code)) return emptyList()
        val chars = code.toCharArray()
        val out = mutableListOf<String>()
        for (i in 0..<chars.lastIndex) {
            if (chars[i] == chars[i + 1]) continue
            val left = chars[i]
            val right = chars[i + 1]
            chars[i] = right
            chars[i + 1] = left
            val candidate = chars.concatToString()
            if (segmentable(candidate) && candidate !in out) out += candidate
            chars[i] = left
            chars[i + 1] = right
            if (out.size >= 3) break
        }
        return out
    }

    companion object { private val codePattern = Regex("[a-z]{4,12}") }
}
