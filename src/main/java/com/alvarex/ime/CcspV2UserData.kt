/*
 * Keeps a device's user dictionary words and phrases in step with other devices through an
 * append-only edit log stored as JSON beside the local data. Each entry point runs inside
 * backup.withCurrentData. Every mutating path follows the same order: load() reads the log,
 * model() replays it into merged per-word and per-phrase state, sample() turns local edits since
 * the last commit into new log entries, and commit() writes the merged result back to the local
 * dictionary or phrase list. Words merge by generation, per-author maximum counts and sticky
 * deletion. Phrases form a graph of revisions whose unreferenced edits are the current heads.
 */
package com.alvarex.ime

import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.text.Normalizer
import java.util.UUID

/**
 * Works on one device's log; deviceId becomes the author of every edit made locally.
 */
class CcspV2UserData(
private val directory: File,
private val deviceId: UUID,
) {
    /**
     * One head of a phrase whose heads disagree on value; op and rev name the head so
     * resolvePhrase() can pick it.
     */
    data class Conflict(
    public val id: UUID,
    public val op: UUID,
    public val rev: Long,
    public val value: String?,
)

    private val backup = UserDataBackup(directory)
    /**
     * The edit log; it also stores the last committed text for each domain, so sample() can tell
     * what changed locally.
     */
    private val file = File(directory, "ccsp-user-data-mobile.json")
    private val device = deviceId.toString()

    /**
     * Folds pending local changes into the log and commits them before building payloads, so the
     * payloads include those changes. Each payload is a UTF-8 JSON object carrying the format
     * marker 1. Returns this device's own edits in batches, followed by batches of ids of edits by
     * other authors that delete something.
     */
    fun snapshot(domain: Int): List<ByteArray> = backup.withCurrentData {
        require(domain in WORDS..PHRASES)
        val saved = load()
        val model = model(saved)
        sample(domain, saved, model)
        commit(domain, saved, model)
        val field = if (domain == WORDS) "words" else "phrases"
        /**
         * These batch sizes match the per-payload limits that apply() enforces.
         */
        val limit = if (domain == WORDS) 128 else 16
        val mine = saved[field].asJsonArray
            .filter { it.asJsonObject["author"].asString == device }
            .map { it.asJsonObject["edit"].asJsonObject }
            .chunked(limit)
            .map {
                JsonObject().apply {
                    addProperty("", 1)
                    add(field, JsonArray().apply { it.forEach(::add) })
                }.toString().toByteArray(Charsets.UTF_8)
            }
        /**
         * A word edit counts as a deletion when its deleted flag is set; a phrase edit counts as
         * one when its value is JSON null.
         */
        val tombstones = saved[field].asJsonArray
            .filter { entry ->
                val edit = entry.asJsonObject
                edit["author"].asString != device && if (domain == WORDS) {
                    edit["edit"].asJsonObject["deleted"].asBoolean
                } else {
                    edit["edit"].asJsonObject["value"].isJsonNull
                }
            }
            .map { it.asJsonObject["edit"].asJsonObject[""].asString }
            .distinct()
            .sorted()
            .chunked(128)
            .map {
                JsonObject().apply {
                    addProperty("", 1)
                    add("tombstones", JsonArray().apply { it.forEach { id -> add(id) } })
                }.toString().toByteArray(Charsets.UTF_8)
            }
        /**
         * Own-edit batches come first and tombstone batches last; if neither kind exists, the list
         * is empty.
         */
        mine + tombstones
    }

    /**
     * Accepts one payload from another device, under author origin. Any malformed payload fails a
     * require() before the log is read, so nothing is written.
     */
    fun apply(domain: Int, origin: UUID, payload: ByteArray): Unit = backup.withCurrentData {
        require(payload.size in 1..1024 * 1024 && domain in WORDS..PHRASES)
        // Decoding throws on invalid UTF-8 instead of substituting characters.
        val body = JsonParser.parseString(payload.decodeToString(throwOnInvalidSequence = true)).asJsonObject
        // Only the marker and the three known array fields are allowed; any extra key rejects the
        // payload.
        require(body[""]?.asInt == 1 && body.keySet().all { it in setOf("", "words", "phrases", "tombstones") })
        val words = body[if (domain == WORDS) "words" else "phrases"].takeIf { it != null && !it.isJsonNull }?.asJsonArray
        val tombstones = body["tombstones"].takeIf { it != null && !it.isJsonNull }?.asJsonArray
        // A payload for one domain must not also carry the other domain's array.
        val foreign = body[if (domain == WORDS) "phrases" else "words"]
        require(foreign == null || foreign.isJsonNull)
        // A payload holds either edits or tombstones, never both and never neither.
        require((words != null) xor (tombstones != null))
        if (words != null) {
            val limit = if (domain == WORDS) 128 else 16
            require(words.size() in 1..limit)
            words.forEach { validate(domain, it.asJsonObject) }
        } else {
            require(tombstones!!.size() in 1..128)
            tombstones.forEach { uuid(it.asString) }
        }
        // Local changes are sampled before the incoming edits are appended, so they are logged
        // against the state from before the merge.
        val saved = load()
        val model = model(saved)
        sample(domain, saved, model)
        // append() skips edits whose id is already logged, so replaying the same payload adds
        // nothing.
        words?.forEach { append(saved, model, domain, origin.toString(), it.asJsonObject) }
        commit(domain, saved, model)
    }

    /**
     * Reads the log without sampling or committing. It reports a phrase only when its heads carry
     * two or more distinct values, including null.
     */
    fun conflicts(): List<Conflict> = backup.withCurrentData {
        model(load()).phrases.flatMap { (id, edits) ->
            val heads = heads(edits)
            if (heads.map(::value).distinct().size <= 1) {
                emptyList()
            } else {
                heads.map { edit -> Conflict(UUID.fromString(id), UUID.fromString(edit[""].asString), edit[""].asLong, value(edit)) }
            }
        }
    }

    /**
     * Returns false when the phrase is unknown, has no disagreement, or op is not one of its
     * heads. Otherwise it logs a new edit that descends from every head and carries the chosen
     * head's value, which leaves a single head.
     */
    fun resolvePhrase(id: UUID, op: UUID): Boolean = backup.withCurrentData {
        val saved = load()
        val model = model(saved)
        // Sampling first means the new edit's parents include any local change not yet logged.
        sample(PHRASES, saved, model)
        val heads = model.phrases[id.toString()]?.let(::heads) ?: return@withCurrentData false
        if (heads.map(::value).distinct().size <= 1) return@withCurrentData false
        val head = heads.firstOrNull { it[""].asString == op.toString() } ?: return@withCurrentData false
        append(saved, model, PHRASES, device, phrase(model, id.toString(), value(head)))
        commit(PHRASES, saved, model)
        true
    }

    /**
     * A missing file yields an empty log whose bases are empty, so the first sample() treats all
     * local data as newly added.
     */
    private fun load(): JsonObject {
        if (!file.isFile) return JsonObject().apply {
            addProperty("", 1)
            add("words", JsonArray())
            add("phrases", JsonArray())
            addProperty("wordBase", "")
            addProperty("phraseBase", "")
        }
        // Files over 32 MiB are refused before any text is read.
        require(file.length() <= 32 * 1024 * 1024)
        val saved = JsonParser.parseString(file.readText()).asJsonObject
        require(saved[""].asInt == 1)
        // A pending text here means an earlier commit() stopped between writing the log and
        // replacing the local data, so the replacement is run again. The removal reaches disk on
        // the next write().
        saved.remove("wordPending")?.let { backup.replaceSyncedDictionary(it.asString) }
        saved.remove("phrasePending")?.let { backup.replaceSyncedPhrases(it.asString) }
        return saved
    }

    /**
     * Rebuilds merged state from scratch by replaying every logged entry in file order, words
     * first.
     */
    private fun model(saved: JsonObject): Model {
        val result = Model()
        for (domain in WORDS..PHRASES) {
            saved[if (domain == WORDS) "words" else "phrases"].asJsonArray.forEach { entry ->
                val row = entry.asJsonObject
                merge(result, domain, row["author"].asString, row["edit"].asJsonObject)
            }
        }
        return result
    }

    /**
     * Returns early when an edit with the same id already sits in either array, which makes
     * appending idempotent.
     */
    private fun append(saved: JsonObject, model: Model, domain: Int, author: String, edit: JsonObject) {
        val operation = edit[""].asString
        for (field in arrayOf("words", "phrases")) {
            if (saved[field].asJsonArray.any { it.asJsonObject["edit"].asJsonObject[""].asString == operation }) return
        }
        saved[if (domain == WORDS) "words" else "phrases"].asJsonArray.add(
            JsonObject().apply {
                addProperty("author", author)
                // The copy keeps later changes to the caller's object out of the log.
                add("edit", edit.deepCopy())
            },
        )
        // Keeping the model in step lets later calls in the same pass see this edit.
        merge(model, domain, author, edit)
    }

    /**
     * Word merging only takes maxima and ORs flags, so replaying edits in any order gives the same
     * row. For example, gen 2 {A:3} plus gen 2 A:5 gives {A:5}; a gen 1 edit is then ignored; a
     * gen 3 B:1 edit resets the row to {B:1}.
     */
    private fun merge(model: Model, domain: Int, author: String, edit: JsonObject) {
        if (domain == WORDS) {
            val row = model.words.getOrPut("${edit["reading"].asString}\t${edit["text"].asString}") { Row() }
            val generation = edit["generation"].asLong
            if (generation < row.generation) return
            if (generation > row.generation) {
                row.generation = generation
                row.deleted = false
                row.counts.clear()
            }
            // Within one generation a deletion sticks; only a higher generation revives the word.
            row.deleted = row.deleted || edit["deleted"].asBoolean
            row.counts[author] = maxOf(row.counts[author] ?: 0L, edit["count"].asLong)
        } else {
            // Files the edit into a per-phrase map of edits; heads() and activePhrases() read that
            // map.
            model.phrases.getOrPut(edit[""].asString) { sortedMapOf() }[edit[""].asString] = edit
        }
    }

    /**
     * Compares the current local data with the base saved by the last commit and logs each
     * difference as an edit by this device.
     */
    private fun sample(domain: Int, saved: JsonObject, model: Model) {
        if (domain == WORDS) {
            val observed = words(backup.dictionaryText())
            val synced = words(saved["wordBase"].asString)
            observed.forEach { (key, row) ->
                val growth = row.count - (synced[key]?.count ?: 0L)
                // Only growth is logged. A count that drops while the word stays is not recorded.
                if (growth > 0) {
                    val existing = model.words[key]
                    // Adds growth to this device's own logged count, saturating at Long.MAX_VALUE;
                    // for example, synced 3, observed 5 and a logged 4 give 6. A deleted or absent
                    // row starts from 0.
                    val total = BigInteger.valueOf(if (existing != null && !existing.deleted) existing.counts[device] ?: 0L else 0L)
                        .add(BigInteger.valueOf(growth))
                        .min(BigInteger.valueOf(Long.MAX_VALUE))
                        .toLong()
                    append(
                        saved,
                        model,
                        WORDS,
                        device,
                        wordEdit(
                            row,
                            (existing?.generation ?: 1L) + if (existing?.deleted == true) 1 else 0,
                            total,
                            false,
                        ),
                    )
                }
            }
            // A word present at the last commit but missing now was removed locally, and it is
            // deleted at the next generation with count 0.
            synced.filterKeys { it !in observed }.forEach { (key, row) ->
                val existing = model.words[key]
                if (existing != null && !existing.deleted) append(saved, model, WORDS, device, wordEdit(row, existing.generation + 1, 0, true))
            }
        } else {
            val observed = backup.phrases().mapNotNull(::normalizePhrase).distinct()
            val synced = saved["phraseBase"].asString.lineSequence().filter { it.isNotEmpty() }.toList()
            val active = activePhrases(model)
            // Maps each locally removed phrase back to the id whose active value it had; values
            // with no active id are dropped.
            val removed = synced.filter { it !in observed }.mapNotNull { value ->
                active.entries.firstOrNull { it.value == value }?.key
            }
            val added = observed.filter { it !in synced }
            // Exactly one removal paired with one addition is treated as an edit of that phrase,
            // so its id is kept. For example, changing "a" to "b" logs one edit on the id of "a".
            if (removed.size == 1 && added.size == 1) {
                append(saved, model, PHRASES, device, phrase(model, removed.single(), added.single()))
            } else {
                removed.forEach { append(saved, model, PHRASES, device, phrase(model, it, null)) }
                // New phrases get ids from their text, so devices that add the same text
                // independently produce the same id.
                added.forEach { append(saved, model, PHRASES, device, phrase(model, phraseId(it), it)) }
            }
        }
    }

    /**
     * Writes merged state back to local data and records it as the new base. It runs even when
     * nothing changed, so the base stays current.
     */
    private fun commit(domain: Int, saved: JsonObject, model: Model) {
        if (domain == WORDS) {
            // Local lines that are not parseable words are kept verbatim ahead of the merged
            // words.
            val observed = backup.dictionaryText().lineSequence().filter { it.isNotBlank() && parseWord(it) == null }.toList()
            val base = words(backup.dictionaryText())
            // Each line sums every author's count without overflow, then clamps it to 1..1000 so
            // parseWord() accepts it again. For example, {A:600, B:700} becomes 1000. The time
            // comes from the local entry, or is 0.
            val text = (
                observed + model.words.filterValues { !it.deleted }.map { (key, row) ->
                    "$key\t${row.counts.values.fold(BigInteger.ZERO) { sum, count -> sum.add(BigInteger.valueOf(count)) }.min(BigInteger.valueOf(1000)).toLong().coerceAtLeast(1)}\t${base[key]?.time ?: 0}"
                }
            ).joinToString("\n")
            saved.addProperty("wordBase", text)
            if (backup.dictionaryText() != text) {
                // The pending text is replayed by load() if the replacement does not complete.
                saved.addProperty("wordPending", text)
                write(saved)
                backup.replaceSyncedDictionary(text)
                saved.remove("wordPending")
            }
        } else {
            // Phrases come out ordered by id, because activePhrases() returns a sorted map.
            val active = activePhrases(model).values.distinct()
            val text = active.joinToString("\n")
            saved.addProperty("phraseBase", text)
            if (backup.phrases().joinToString("\n") != text) {
                // Same crash-recovery order as for words: persist the pending text, replace the
                // local data, drop the marker, then write again.
                saved.addProperty("phrasePending", text)
                write(saved)
                backup.replaceSyncedPhrases(text)
                saved.remove("phrasePending")
            }
        }
        write(saved)
    }

    /**
     * Enforces the same 32 MiB cap as load(), so the file can always be read back.
     */
    private fun write(saved: JsonObject) {
        val text = saved.toString()
        require(text.toByteArray(Charsets.UTF_8).size <= 32 * 1024 * 1024)
        // Skips rewriting when the file already holds the same text.
        if (file.isFile && file.readText() == text) return
        UserDataBackup.writeAtomic(file, text)
    }

    /**
     * A fresh random id per edit keeps every local change distinct, so append() never mistakes it
     * for an existing entry.
     */
    private fun wordEdit(word: Word, generation: Long, count: Long, deleted: Boolean) = JsonObject().apply {
        addProperty("", UUID.randomUUID().toString())
        addProperty("text", word.text)
        addProperty("reading", word.reading)
        addProperty("generation", generation)
        addProperty("count", count)
        addProperty("deleted", deleted)
    }

    /**
     * Builds the next edit of a phrase on top of all its current heads, so the new edit supersedes
     * each of them. With no heads, the number is 1 and the parents list is empty, which is the
     * pairing validate() demands.
     */
    private fun phrase(model: Model, id: String, value: String?): JsonObject {
        val heads = model.phrases[id]?.let(::heads).orEmpty()
        return JsonObject().apply {
            addProperty("", UUID.randomUUID().toString())
            addProperty("", id)
            addProperty("", (heads.maxOfOrNull { it[""].asLong } ?: 0L) + 1)
            add("parents", JsonArray().apply { heads.forEach { add(it[""].asString) } })
            // A null value is stored as JSON null, which marks the phrase deleted.
            if (value == null) add("value", JsonNull.INSTANCE) else addProperty("value", value)
        }
    }

    // Heads are the edits that no later edit lists as a parent.
    private fun heads(edits: Map<String, JsonObject>): List<JsonObject> {
        // A parent counts only if it names an edit in the map with a lower revision than the one
        // listing it, so a dangling or backward reference hides nothing.
        val parents = edits.values.flatMap { edit ->
            edit["parents"].asJsonArray.mapNotNull { element ->
                element.asString.takeIf { parent ->
                    edits[parent]?.get("")?.asLong?.let { it < edit[""].asLong } == true
                }
            }
        }.toSet()
        // Sorting by key gives every device the same head order, so firstOrNull() picks the same
        // head everywhere.
        return edits.filterKeys { it !in parents }.toSortedMap().values.toList()
    }

    /**
     * Returns null for a deletion.
     */
    private fun value(edit: JsonObject) = if (edit["value"].isJsonNull) null else edit["value"].asString

    /**
     * Uses the first head only, so a phrase in conflict shows that head's value until it is
     * resolved. Phrases whose first head is a deletion are left out.
     */
    private fun activePhrases(model: Model): Map<String, String> =
        model.phrases.mapNotNull { (id, edits) -> heads(edits).firstOrNull()?.let(::value)?.let { id to it } }.toMap().toSortedMap()

    /**
     * When two lines share a key, the later one wins.
     */
    private fun words(text: String): Map<String, Word> =
        text.lineSequence().mapNotNull(::parseWord).associateBy { it.key }

    /**
     * Returns null for any line that lacks four fields or has an invalid word, count or time.
     * Those lines are what commit() keeps as-is.
     */
    private fun parseWord(line: String): Word? {
        val parts = line.split(*charArrayOf())
        if (parts.size != 4) return null
        val key = wordKey(parts[1], parts[0]) ?: return null
        // Counts must lie in 1 to 2^32 - 1.
        val count = parts[2].toLongOrNull()?.takeIf { it in 1 until (1L shl 32) } ?: return null
        val time = parts[3].toLongOrNull() ?: return null
        return Word(key.first, key.second, count, time)
    }

    /**
     * Throws on the first rule an incoming edit breaks.
     */
    private fun validate(domain: Int, edit: JsonObject) {
        uuid(edit[""].asString)
        if (domain == WORDS) {
            require(edit.keySet() == setOf("", "text", "reading", "generation", "count", "deleted"))
            // The text and reading must already be in normalized form; wordKey() returning them
            // unchanged proves it.
            require(wordKey(edit["text"].asString, edit["reading"].asString) ==
                edit["text"].asString to edit["reading"].asString)
            val generation = integer(edit, "generation")
            // The generation stops below Long.MAX_VALUE, so the +1 steps in sample() cannot
            // overflow.
            require(generation in 1..<Long.MAX_VALUE && integer(edit, "count") >= 0)
            // A deletion must carry count 0, matching what sample() logs.
            require(edit["deleted"].asJsonPrimitive.isBoolean && (!edit["deleted"].asBoolean || edit["count"].asLong == 0L))
        } else {
            require(edit.keySet() == setOf("", "", "", "", ""))
            uuid(edit[""].asString)
            val revision = integer(edit, "")
            require(revision in 1..<Long.MAX_VALUE)
            val parents = edit["parents"].asJsonArray.map { uuid(it.asString).toString() }
            // Parents must be at most 128, unique and not the edit itself. A revision of 1 goes
            // with an empty parents list, and a higher one with a non-empty list.
            require(parents.size <= 128 && parents.distinct().size == parents.size &&
                parents.none { it == edit[""].asString } && (revision == 1L) == parents.isEmpty())
            value(edit)?.let {
                require(normalizePhrase(it) == it)
            }
        }
    }

    // Accepts only plain non-negative JSON integers without sign, fraction or leading zeros.
    private fun integer(edit: JsonObject, name: String): Long =
        edit[name].toString().also { require(Regex("0|[1-9][0-9]*").matches(it)) }.toLong()

    /**
     * The round-trip rejects non-canonical spellings such as uppercase hex or "1-1-1-1-1", which
     * UUID.fromString accepts.
     */
    private fun uuid(text: String): UUID = UUID.fromString(text).also { require(it.toString() == text) }

    /**
     * The key puts reading before text, matching the model's keys and the lines commit() writes.
     */
    internal data class Word(val text: String, val reading: String, val count: Long, val time: Long = 0) {
        val key: String get() = "$reading\t$text"
    }

    /**
     * Generation 0 lets the first valid edit, which is at least 1, take over a new row. Counts are
     * kept per author.
     */
    private data class Row(var generation: Long = 0, var deleted: Boolean = false, val counts: MutableMap<String, Long> = sortedMapOf())
    /**
     * Sorted maps make replay and commit output independent of hash order.
     */
    private data class Model(
        val words: MutableMap<String, Row> = sortedMapOf(),
        val phrases: MutableMap<String, MutableMap<String, JsonObject>> = sortedMapOf(),
    )

    companion object {
        const val WORDS = 1
        const val PHRASES = 2
        /**
         * Each reading token must be one of these syllables.
         */
        private val syllables = CcspPinyinSyllables.values

        // Derives a stable UUID from the phrase text.
        private fun phraseId(value: String): String = MessageDigest.getInstance("SHA-256")
            .digest(("" + value).toByteArray(Charsets.UTF_8)).copyOf(16)
            .also {
                // Forces the UUID version and variant bit fields so the hash bytes form a
                // well-formed UUID. The two longs are then read big-endian.
                it[6] = ((it[6].toInt() and 0x0f) or 0x80).toByte()
                it[8] = ((it[8].toInt() and 0x3f) or 0x80).toByte()
            }
            .let(ByteBuffer::wrap)
            .let { UUID(it.long, it.long).toString() }

        /**
         * Returns null for lines that cannot be stored. Every returned value has at most one tab.
         */
        private fun normalizePhrase(line: String): String? {
            val phrase = line.trim()
            // Tabs are the only control character allowed at this stage.
            if (phrase.isEmpty() || phrase.codePointCount(0, phrase.length) > 10_000 || phrase.any { it != '\t' && Character.isISOControl(it) }) return null
            // Only the first space or tab can split a reading from its value.
            val split = phrase.indexOfFirst { it == ' ' || it == '\t' }
            if (split >= 0) {
                val reading = phrase.substring(0, split)
                val value = phrase.substring(split).trimStart(*charArrayOf())
                if (reading.matches(Regex("")) && value.none(Char::isISOControl)) {
                    return "${reading.lowercase()}\t$value"
                }
            }
            // Without a valid reading, a line that still contains a tab is rejected.
            return phrase.takeIf { '\t' !in it }
        }

        /**
         * Returns NFC text and the reading as space-separated syllables, or null when either
         * fails.
         */
        private fun wordKey(text: String, reading: String): Pair<String, String>? {
            val normalizedText = Normalizer.normalize(text, Normalizer.Form.NFC)
            // Texts over 128 code points, blank texts or texts with control characters are
            // rejected.
            if (normalizedText.isBlank() || normalizedText.codePointCount(0, normalizedText.length) > 128 ||
                normalizedText.any(Char::isISOControl)) {
                return null
            }
            val normalizedReading = reading.lowercase()
                .replace("","")
                .replace("","")
                .let { Normalizer.normalize(it, Normalizer.Form.NFD) }
                .filterNot { it in "" }
                .replace("","")
                .trim()
                .split(Regex("")).filter(String::isNotEmpty)
            // Needs one known syllable per code point of the text; for example, a two-character
            // text needs exactly two syllables.
            if (normalizedReading.size != normalizedText.codePointCount(0, normalizedText.length) ||
                normalizedReading.any { it !in syllables }) return null
            return normalizedText to normalizedReading.joinToString(" ")
        }
    }
}
