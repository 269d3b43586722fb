package com.alvarex.ime

import java.io.BufferedReader
import java.io.Closeable
import java.util.Locale

/**
 * The English word list behind autocorrect, glide typing and the English candidate for a pinyin
 * code. It reads EngineData/english.txt: one word a line, most frequent first, optionally followed
 * by a tab and a count; lines starting with # are comments.
 */
class EnglishCorrection(reader: BufferedReader) : Closeable {
    /** Lowercase words, most frequent first. */
    private val ranked = ArrayList<String>()
    /** Lowercase word → the word as the list writes it, e.g. "i" → "I". */
    private val written = HashMap<String, String>()

    init {
        reader.forEachLine { line ->
            val word = line.substringBefore('\t').trim()
            if (word.isEmpty() || word.startsWith("#") || !word.all { it in 'a'..'z' || it in 'A'..'Z' || it == '\'' }) return@forEachLine
            val key = word.lowercase(Locale.ROOT)
            if (written.putIfAbsent(key, word) == null) ranked += key
        }
    }

    /** The word when a typed code is one of the common words, e.g. "hello" for the code "hello". */
    fun commonWord(code: String): String? =
        written[code.lowercase(Locale.ROOT)]?.takeIf { ranked.indexOf(code.lowercase(Locale.ROOT)) < COMMON }

    /**
     * The most frequent known word one edit away (two for words of 8 letters or more), in the case
     * pattern typed: "teh" → "the", "Teh" → "The". Null for a known word or when nothing is close.
     */
    fun correction(word: String): String? {
        val lower = word.lowercase(Locale.ROOT)
        if (lower in written) return null
        val limit = if (lower.length >= 8) 2 else 1
        var best: String? = null
        var bestDistance = limit + 1
        for (candidate in ranked) {
            if (kotlin.math.abs(candidate.length - lower.length) >= bestDistance) continue
            val distance = distance(lower, candidate)
            if (distance < bestDistance) {
                best = candidate
                bestDistance = distance
                if (distance == 1) break
            }
        }
        return best?.let { withCase(word, written.getValue(it)) }
    }

    /**
     * The most frequent word that starts on the first key of the swept [path], ends on its last key
     * and whose letters, repeats collapsed, are crossed in order.
     */
    fun glide(path: String): String? {
        val keys = path.lowercase(Locale.ROOT)
        if (keys.length < 2) return null
        return ranked.firstOrNull { word ->
            word.length >= 2 && word.first() == keys.first() && word.last() == keys.last() &&
                subsequence(word.filterIndexed { i, c -> c != '\'' && (i == 0 || word[i - 1] != c) }, keys)
        }?.let(written::getValue)
    }

    override fun close() {
        ranked.clear()
        written.clear()
    }

    private fun subsequence(letters: String, keys: String): Boolean {
        var at = 0
        for (key in keys) if (at < letters.length && letters[at] == key) at++
        return at == letters.length
    }

    /** Edit distance counting a swap of two neighbouring letters as one edit. */
    private fun distance(a: String, b: String): Int {
        val d = Array(a.length + 1) { i -> IntArray(b.length + 1) { j -> if (i == 0) j else if (j == 0) i else 0 } }
        for (i in 1..a.length) for (j in 1..b.length) {
            val cost = if (a[i - 1] == b[j - 1]) 0 else 1
            d[i][j] = minOf(d[i - 1][j] + 1, d[i][j - 1] + 1, d[i - 1][j - 1] + cost)
            if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) d[i][j] = minOf(d[i][j], d[i - 2][j - 2] + 1)
        }
        return d[a.length][b.length]
    }

    private fun withCase(typed: String, word: String): String = when {
        typed.length > 1 && typed.all { !it.isLetter() || it.isUpperCase() } -> word.uppercase(Locale.ROOT)
        typed.first().isUpperCase() -> word.replaceFirstChar { it.uppercaseChar() }
        else -> word
    }

    private companion object {
        /** Words within this many of the top count as common. */
        const val COMMON = 3000
    }
}
