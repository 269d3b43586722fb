/*
 * Maps letter-only keys to symbol lists read from "key<TAB>symbols" lines, merging repeated keys
 * and dropping duplicate symbols in first-seen order.
 */
package com.alvarex.ime

/**
 * Symbol candidates keyed by pinyin, read from tab-separated lines.
 */
class PinyinSymbols private constructor(private val entries: Map<String, List<String>>) {
    /**
     * Apostrophes are removed, so "ni'hao" looks up "nihao"; unknown keys yield an empty list.
     */
    fun lookup(preedit: String): List<String> = entries[preedit.replace("'", "")].orEmpty()

    companion object {
        private val pinyin = Regex("[a-z]+")
        private val whitespace = Regex("\\s+")

        /** Malformed rows are ignored. */
        fun read(lines: Sequence<String>): PinyinSymbols {
            val entries = linkedMapOf<String, LinkedHashSet<String>>()
            for (line in lines) {
                val parts = line.split('\t', limit = 2)
                if (parts.size != 2 || !pinyin.matches(parts[0])) continue
                entries.getOrPut(parts[0]) { linkedSetOf() } += parts[1].trim().split(whitespace).filter(String::isNotEmpty)
            }
            return PinyinSymbols(entries.mapValuesTo(mutableMapOf()) { it.value.toList() })
        }
    }
}
