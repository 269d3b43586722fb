/*
 * Finds characters from a typed spelling of their components. load parses each valid table line
 * into an entry and indexes it under every form of its first component. A lookup normalises the
 * query, tries each query prefix of up to 6 characters as that first component, and then matches
 * the remaining components one by one, trying each of their forms in turn. Results are unique by
 * character, kept in the order found and capped at limit. The private constructor means only load
 * creates instances, and nothing changes after loading.
 */
package com.alvarex.ime

import java.io.Reader
import java.text.Normalizer
import java.util.Locale

/**
 * Component-sequence lookup. Each lookup-table record stores one character,
 * an optional main reading, its structure, its components as Unicode code
 * points and one reading field per component. A query matches a record when
 * it spells the record's components in order, each by one of its forms,
 * with no component skipped or reordered.
 */
class ComponentLookup private constructor(
    private val byFirstComponent: Map<String, List<Entry>>,
    private val readings: Map<String, String>,
) {
    /**
     * Returns the part of the stored reading before its first comma, so "ab,cd" gives "ab"; a
     * character with no stored reading gives null.
     */
    fun readingFor(character: String): String? = readings[character]?.substringBefore(',')

    /**
     * Pinyin lookups skip the names substitution, must match pinyinQuery after normalisation and
     * accept any structure.
     */
    fun lookupPinyin(
        input: String,
        limit: Int = 8,
    ): List<ComponentMatch> = lookup(input, ComponentStructure.ANY, limit, pinyinOnly = true)

    fun lookupComponents(
        input: String,
        structure: ComponentStructure = ComponentStructure.ANY,
        limit: Int = 32,
    ): List<ComponentMatch> = lookup(input, structure, limit, pinyinOnly = false)

    private fun lookup(
        input: String,
        structure: ComponentStructure,
        limit: Int,
        pinyinOnly: Boolean,
    ): List<ComponentMatch> {
        // Queries longer than 80 characters, and limits of zero or less, give an empty result
        // before any work is done.
        if (input.length > MAX_QUERY_LENGTH || limit <= 0) return emptyList()
        // The names replacements are applied in map order, each one replacing every occurrence in
        // the text produced by the previous ones.
        val text = if (pinyinOnly) input else names.entries.fold(input) { result, (name, value) -> result.replace(name, value) }
        // ROOT lowercasing avoids locale-specific case rules; NFD splits precomposed characters
        // into base characters and combining marks before the regex replacements, and the result
        // is trimmed.
        val query =
            Normalizer.normalize(text.lowercase(Locale.ROOT).replace("", ""), Normalizer.Form.NFD)
                .replace("", "").replace(marks, "").replace(separators, " ").trim()
        if (query.length < 2 || pinyinOnly && !pinyinQuery.matches(query)) return emptyList()
        // An insertion-ordered map keeps the first match found for each character and ignores
        // later entries for the same character.
        val matches = linkedMapOf<String, ComponentMatch>()
        // Prefixes are 1 to 6 characters long, so a query "abc" tries "a", "ab" and "abc" as the
        // first component.
        for (endIndex in 1..minOf(6, query.length)) {
            val prefix = query.substring(0, endIndex)
            // The first component never spans a separator.
            if (prefix.endsWith(' ')) break
            for (entry in byFirstComponent[prefix].orEmpty()) {
                if (structure != ComponentStructure.ANY && entry.match.structure != structure) continue
                // Matching continues from component 1, because the prefix has already consumed
                // component 0.
                if (entry.matches(query, endIndex, 1)) {
                    matches.putIfAbsent(entry.match.character, entry.match)
                }
                // The size is checked after each entry, so the result stops at exactly limit
                // matches.
                if (matches.size == limit) return matches.values.toList()
            }
        }
        return matches.values.toList()
    }

    private class Entry(
        val match: ComponentMatch,
        val forms: List<List<String>>,
    ) {
        /**
         * Backtracking match. Success needs every component consumed with offset at the end of the
         * query, and one space before a component is skipped. With forms [[a],[b,bc],[d]] and
         * query "a bcd", the form "b" fails at "c", so "bc" is tried and "d" then ends the query.
         */
        fun matches(
            query: String,
            offset: Int,
            component: Int,
        ): Boolean {
            if (component == forms.size) return offset == query.length
            if (offset >= query.length) return false
            val requestedOffset = if (query[offset] == ' ') offset + 1 else offset
            val componentForms = forms[component]
            // A component with no forms cannot be matched, so the whole entry fails.
            if (componentForms.isEmpty()) return false
            for (form in componentForms) {
                if (query.startsWith(form, requestedOffset) &&
                    matches(query, requestedOffset + form.length, component + 1)
                ) return true
            }
            return false
        }
    }

    companion object {
        const val ASSET_PATH = "Components/lookup.tsv"
        /**
         * Caps how much text is normalised and scanned for each query.
         */
        private const val MAX_QUERY_LENGTH = 80
        private val marks = Regex("")
        private val separators = Regex("")
        private val pinyinQuery = Regex("")
        private val names =
            mapOf(
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
                "" to "",
            )

        // Every character of a group maps to all characters of that group.
        private val variants =
            listOf(
                "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "",
            ).flatMap { group -> group.map { it.toString() to group.map(Char::toString) } }.toMap()

        /**
         * Lines that are blank, start with '#', lack exactly five fields, have an unknown
         * structure, have fewer than 2 or more than 8 components, or have a different number of
         * component readings are skipped. Components are split by code point, so supplementary
         * characters stay whole.
         */
        fun load(reader: Reader): ComponentLookup {
            val index = linkedMapOf<String, MutableList<Entry>>()
            val componentForms = linkedMapOf<String, List<String>>()
            val readings = linkedMapOf<String, String>()
            reader.buffered().lineSequence().forEach { line ->
                if (line.isBlank() || line.startsWith('#')) return@forEach
                val fields = line.split(*charArrayOf())
                if (fields.size != 5) return@forEach
                val character = fields[0]
                val reading = fields[1]
                // A main reading is stored before the structure check, so even a line rejected
                // later keeps its reading; a later line for the same character overwrites it.
                if (reading.isNotBlank()) readings[character] = reading
                val structure =
                    when (fields[2]) {
                        "" -> ComponentStructure.LEFT_RIGHT
                        "" -> ComponentStructure.TOP_BOTTOM
                        "" -> ComponentStructure.ENCLOSURE
                        "" -> ComponentStructure.OTHER
                        else -> return@forEach
                    }
                val sequence = fields[3].codePoints().toArray().map { String(Character.toChars(it)) }
                val formReadings = fields[4].split(*charArrayOf())
                if (sequence.size !in 2..8 || sequence.size != formReadings.size) return@forEach
                val forms =
                    sequence.zip(formReadings).map { (sequenceComponent, sequenceReading) ->
                        if (sequenceReading.isNotBlank()) readings.putIfAbsent(sequenceComponent, sequenceReading)
                        // A component's forms are built once, the first time it appears: its
                        // variant group or the component itself, followed by its non-empty
                        // comma-separated readings. Readings on later lines add no forms.
                        componentForms.getOrPut(sequenceComponent) {
                            (variants[sequenceComponent].orEmpty().ifEmpty { listOf(sequenceComponent) } + sequenceReading.split(',').filter(String::isNotEmpty))
                        }
                    }
                val entry = Entry(ComponentMatch(character, reading, structure), forms)
                // The entry is indexed under every form of its first component, so it can be
                // reached through any of them.
                for (form in forms.first()) {
                    index.getOrPut(form) { mutableListOf() }.add(entry)
                }
            }
            return ComponentLookup(index, readings)
        }
    }
}
