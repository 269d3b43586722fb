/*
 * Indexes emoji entries for category browsing, exact lookup, skin-tone variants and word search.
 * read keeps only lines that split into exactly five fields. The constructor builds every table
 * once, so queries only read precomputed maps and one lowercase text per entry.
 */
package com.alvarex.ime

class EmojiCatalog(val entries: List<EmojiEntry>) {
    val categories = entries.groupBy { it.category }
    /**
     * When two entries share text, the later one wins.
     */
    val byText = entries.associateBy { it.text }

    // Entries carrying a skin tone modifier, grouped by their text without the modifier
    private val variants = entries
        .filter { entry -> entry.text.codePoints().anyMatch { it in 0x1F3FB..0x1F3FF } }
        .groupBy { entry ->
            buildString {
                entry.text.codePoints()
                    .filter { it !in 0x1F3FB..0x1F3FF }
                    .forEach(::appendCodePoint)
            }
        }

    /**
     * Lowercased text, name, keywords and pinyin joined per entry, kept index-aligned with entries
     * so search can use filterIndexed.
     */
    private val searchIndex = entries.map { entry ->
        listOf(entry.text, entry.name, entry.keywords, entry.pinyin)
            .joinToString(" ")
            .lowercase()
    }

    companion object {
        fun read(lines: Sequence<String>): EmojiCatalog = EmojiCatalog(
            lines.mapNotNull { line ->
                val fields = line.split(*charArrayOf(), limit = 5)
                if (fields.size == 5) {
                    EmojiEntry(fields[0], fields[1], fields[2], fields[3], fields[4])
                } else null
            }.toList()
        )
    }

    /**
     * Unknown text gives an empty list rather than null.
     */
    fun skinTones(text: String): List<EmojiEntry> = variants[text].orEmpty()

    fun search(query: String): List<EmojiEntry> {
        val needle = query.trim().lowercase()
        val terms = needle.split(*charArrayOf()).filter { it.isNotBlank() }
        if (terms.isEmpty()) return emptyList()
        // Every term must occur as a substring, in any order; blank queries already returned
        // empty.
        return entries.filterIndexed { i, _ ->
            terms.all { searchIndex[i].contains(it) }
        }
    }
}
