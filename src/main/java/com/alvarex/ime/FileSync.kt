/*
 * Builds and merges versioned JSON sync documents for three local datasets: phrases, settings and
 * a user lexicon. Each row carries a revision made of a per-device counter vector and a random
 * op_id, and touch bumps this device's counter on every local change. export and merge both first
 * rebuild the local row map from the previous document plus the current app state. export then
 * serializes that map, while merge first folds in every remote row through mergeRecord and also
 * returns values for the app to apply. decode validates and normalizes each document before its
 * rows are used, so later code reads fields without further checks.
 */
package com.alvarex.ime

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonPrimitive
import com.google.gson.Strictness
import java.nio.ByteBuffer
import java.security.MessageDigest
import java.text.Normalizer
import java.time.Instant
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID

/**
 * deviceId keys this device's entries in revision vectors and frequency components; syncEpoch is
 * only written into each encoded envelope.
 */
class FileSync(
    private val deviceId: UUID,
    private val syncEpoch: UUID
) {
    /**
     * limit caps item counts when decoding and encoding, and also caps the desired phrase list;
     * identityKey names the field that keys rows in the merge map, so settings rows match on key
     * and lexicon rows on their content hash.
     */
    enum class Dataset(val wireName: String, internal val limit: Int, internal val identityKey: String) {
        PHRASES("phrases", 10_000, "id"),
        SETTINGS("settings", 10_000, "key"),
        USER_LEXICON("user_lexicon", 200_000, "term_key")
    }

    /**
     * phrases holds only shortcut-tab-body forms, storedPhrases every surviving phrase form in
     * display order, and receivedCount the raw remote item count before merging.
     */
    data class Result(
        val dataset: Dataset,
        val document: String,
        val phrases: List<String>,
        val storedPhrases: List<String>,
        val settings: Map<String, Any?>,
        val lexiconCount: Int,
        val dictionaryAdditions: String,
        val skippedPhrases: Int,
        val receivedCount: Int
    )

    /**
     * Produces the document to upload for one dataset. previous, when given, must be of the same
     * dataset or decode throws; its rows are the base that local state is reconciled against, and
     * its last_sync_at is carried over unchanged.
     */
    fun export(
        dataset: Dataset,
        phrases: List<String> = emptyList(),
        settings: Map<String, Any?> = emptyMap(),
        userDictionary: String = "",
        previous: String? = null
    ): String {
        /**
         * One timestamp per call, so every row touched and the envelope share the same value.
         */
        val now = timestamp()
        val old = previous?.let { decode(it, dataset) }
        /**
         * filterLearned is true only here, so learned lexicon entries with low counts are left out
         * of uploads but kept in merge results.
         */
        return encode(dataset, old = old, incoming = null, rows = localRows(dataset, old, phrases, settings, userDictionary, now), now = now, lastSync = old?.get("last_sync_at"), filterLearned = true)
    }

    /**
     * Merges a remote document into local state. The dataset comes from the remote document
     * itself, and previous must then match it.
     */
    fun merge(
        remote: String,
        phrases: List<String> = emptyList(),
        settings: Map<String, Any?> = emptyMap(),
        userDictionary: String = "",
        previous: String? = null
    ): Result {
        val now = timestamp()
        // Full validation runs first and throws IllegalArgumentException on any malformed row, so
        // nothing is merged from a partly bad file.
        val incoming = decode(remote)
        val dataset = readDataset(incoming)
        val old = previous?.let { decode(it, dataset) }
        // Local rows are reconciled before remote rows are folded in, so local edits made since
        // the last sync already carry bumped vectors when they meet remote versions.
        val rows = localRows(dataset, old, phrases, settings, userDictionary, now)
        val items = incoming.getAsJsonArray("items")
        items.forEach { mergeRow(rows, it.asJsonObject, dataset) }
        // Tombstoned phrase and lexicon rows stay in rows, and so in the stored document, but are
        // dropped from the returned values; settings rows have no deletion state and are all kept.
        val merged = rows.values
            .filter { dataset == Dataset.SETTINGS || !it.deleted }
        // Only phrases are ordered; for other datasets ordered is empty, which leaves
        // storedPhrases and phrases empty and skippedPhrases at zero.
        val ordered = if (dataset == Dataset.PHRASES) merged.orderedPhrases() else emptyList()
        val storedPhrases = ordered.mapNotNull { it.storedPhrase() }
        // A tab appears only in structured shortcut-plus-body forms, because storablePhrase
        // rejects unstructured forms that contain control characters.
        val structured = storedPhrases.filter { '\t' in it }
        // Setting rows whose value fails validSetting, including unknown keys, stay in the
        // document but are not returned.
        val valid = if (dataset == Dataset.SETTINGS) {
            merged.filter { row -> validSetting(row.text("key"), row["value"]) }
                .associate { row -> row.text("key") to settingValue(row["value"]) }
        } else emptyMap()
        // last_sync_at becomes now, and filterLearned is false, so the stored document keeps all
        // learned entries.
        val document = encode(dataset, old = old, incoming = incoming, rows = rows, now = now, lastSync = JsonPrimitive(now), filterLearned = false)
        return Result(
            dataset = dataset,
            document = document,
            phrases = structured.distinct(),
            storedPhrases = storedPhrases.distinct(),
            settings = valid,
            lexiconCount = if (dataset == Dataset.USER_LEXICON) merged.size else 0,
            dictionaryAdditions = if (dataset == Dataset.USER_LEXICON) merged.mapNotNull { row ->
                val text = row.text("text")
                // Text with whitespace or control characters is skipped, which keeps each output
                // line at exactly four tab-separated fields: reading, text, 1 and 0.
                if (text.any { it.isWhitespace() || it.isISOControl() }) null
                else "${row.text("reading")}\t$text\t1\t0"
            }.joinToString("\n") else "",
            skippedPhrases = ordered.size - structured.size,
            receivedCount = items.size()
        )
    }

    /**
     * Builds the current local view: previous rows first, keyed by identity, then reconciled in
     * place against app state. The linked map keeps insertion order, which is the item order
     * encode writes.
     */
    private fun localRows(dataset: Dataset, old: JsonObject?, phrases: List<String>, settings: Map<String, Any?>, dictionary: String, now: String) =
        linkedMapOf<String, JsonObject>().apply {
            old?.getAsJsonArray("items")?.forEach { mergeRow(this, it.asJsonObject, dataset) }
            when (dataset) {
                Dataset.PHRASES -> reconcilePhrases(this, phrases, now)
                Dataset.SETTINGS -> reconcileSettings(this, settings, now)
                Dataset.USER_LEXICON -> reconcileLexicon(this, dictionary, now)
            }
        }

    /**
     * Brings phrase rows in line with the desired list: unwanted live rows become tombstones,
     * wanted phrases are revived or created, and order is rewritten only if the active ordering
     * differs.
     */
    private fun reconcilePhrases(rows: MutableMap<String, JsonObject>, phrases: List<String>, now: String) {
        // Phrases are compared in storablePhrase form; unstorable entries such as blank ones or
        // those over 256 code points are dropped, and duplicates collapse to their first position.
        val desired = phrases.mapNotNull { it.storablePhrase(null) }.distinct()
        require(desired.size <= Dataset.PHRASES.limit) { "常用语数量超过上限" }
        // Maps each stored form to every row, deleted or not, that renders to it; several rows can
        // share a form when they came from different devices.
        val existing = rows.values.mapNotNull { row -> row.storedPhrase()?.let { it to row } }.groupBy({ it.first }, { it.second })
        val wanted = desired.toSet()
        existing.forEach { (phrase, records) ->
            if (phrase !in wanted) records.filterNot { it.deleted }.forEach { it.addProperty("deleted_at", now); touch(it, now) }
        }
        desired.forEachIndexed { index, phrase ->
            val records = existing[phrase].orEmpty()
            // all is true for an empty list, so a phrase with no row at all also takes this branch
            // and reaches the creation path below.
            if (records.all { it.deleted }) {
                // Reviving the highest-generation tombstone and raising its generation lets it
                // beat copies still deleted at the old generation, since mergeRecord compares
                // generation before deletion; addExact throws ArithmeticException instead of
                // wrapping.
                records.maxByOrNull { it.integer("generation") }?.let {
                    it.addProperty("generation", Math.addExact(it.integer("generation"), 1))
                    it.add("deleted_at", JsonNull.INSTANCE)
                    // Orders are spaced by ten: indexes 0, 1 and 2 give 0, 10 and 20.
                    it.addProperty("order", index * 10)
                    touch(it, now)
                } ?: phrase.replaceFirst('\t', ' ').let { text ->
                    val identity = uuidV5("phrase\n$text")
                    rows[identity] = newRecord(now).apply {
                        addProperty("id", identity)
                        addProperty("content", text)
                        add("shortcut", JsonNull.INSTANCE)
                        addProperty("order", index * 10)
                    }
                }
            }
        }
        // Compares active stored forms in sort order with desired; an unchanged list leaves every
        // vector untouched.
        val activeOrder = rows.values.filterNot { it.deleted }.orderedPhrases().mapNotNull { it.storedPhrase() }
        if (activeOrder.distinct() != desired) {
            val ranks = desired.withIndex().associate { it.value to it.index * 10L }
            // Every active row sharing a form gets the same rank, and rows already at their rank
            // are not touched.
            rows.values.filterNot { it.deleted }.forEach { row ->
                row.storedPhrase()?.let(ranks::get)?.let { rank ->
                    if (row.integer("order") != rank) { row.addProperty("order", rank); touch(row, now) }
                }
            }
        }
    }

    /**
     * Only the five known keys are synced; values must be null, String or Boolean, and other types
     * throw IllegalArgumentException.
     */
    private fun reconcileSettings(rows: MutableMap<String, JsonObject>, settings: Map<String, Any?>, now: String) {
        settings.forEach { (key, value) ->
            if (key in settingsKeys) {
                val json: JsonElement = when (value) { null -> JsonNull.INSTANCE; is String -> JsonPrimitive(value); is Boolean -> JsonPrimitive(value); else -> throw IllegalArgumentException("无效的同步设置：$key") }
                // A well-typed but disallowed value, such as an unknown double pinyin scheme, is
                // ignored rather than written.
                if (!validSetting(key, json)) return@forEach
                rows[key]?.let {
                    // JsonElement equality compares content, so an unchanged value does not bump
                    // the vector.
                    if (json != it["value"]) {
                        // A stored value that fails validation is left as it is; return@let yields
                        // Unit, so the elvis branch does not run and no new row replaces it.
                        if (!validSetting(key, it["value"])) return@let
                        it.add("value", json)
                        touch(it, now)
                    }
                } ?: rows.put(key, JsonObject().apply { addProperty("key", key); add("value", json); touch(this, now) })
            }
        }
    }

    /**
     * Reads dictionary lines of reading, text and count separated by tabs; any fourth field is
     * ignored.
     */
    private fun reconcileLexicon(rows: MutableMap<String, JsonObject>, dictionary: String, now: String) {
        dictionary.lineSequence().forEach { line ->
            if (line.startsWith('#')) return@forEach
            val parts = line.split('\t', limit = 4)
            // Lines with fewer than three fields, including blank lines, or with empty text are
            // skipped.
            if (parts.size < 3 || parts[1].isEmpty()) return@forEach
            // Example: Ni  HAO becomes ni hao; a reading with digits or other non-letters fails
            // readingPattern and the line is skipped.
            val reading = parts[0].normalizeReading()
            if (!reading.matches(readingPattern)) return@forEach
            // A negative count becomes 0 and an unparsable one counts as 1: -2 gives 0, x gives 1.
            val amount = parts[2].trim().toLongOrNull()?.coerceAtLeast(0) ?: 1
            // The key hashes text with the normalized reading, so one word entered with different
            // spacing or case maps to one row.
            val key = termKey(parts[1], reading)
            rows[key]?.let {
                val components = it.getAsJsonObject("frequency_components")
                val local = components.counter(deviceId.wireId())
                // This device's component only rises; a lower dictionary count leaves the row
                // untouched, which keeps counts monotonic for the maxima merge.
                if (amount > local) { components.addProperty(deviceId.wireId(), amount); touch(it, now) }
            } ?: rows.put(key, newRecord(now).apply {
                // Rows created here are marked learned, which makes them subject to the frequency
                // filter in encode.
                addProperty("term_key", key); addProperty("id", uuidV5(key)); addProperty("text", parts[1]); addProperty("reading", reading); addProperty("source", "learned")
                add("frequency_components", JsonObject().apply { addProperty(deviceId.wireId(), amount) })
            })
        }
    }

    /**
     * A fresh live record at generation 0; the first touch sets this device to 1 in its vector.
     */
    private fun newRecord(now: String) = JsonObject().apply { addProperty("generation", 0); addProperty("created_at", now); add("deleted_at", JsonNull.INSTANCE); touch(this, now) }
    /**
     * Marks a row as changed here: this device's vector entry goes up by one, and a new random
     * op_id breaks ties in mergeRecord against concurrent edits.
     */
    private fun touch(row: JsonObject, now: String) {
        val revision = row.getAsJsonObject("revision") ?: JsonObject().also { row.add("revision", it) }
        val vector = revision.getAsJsonObject("vector") ?: JsonObject().also { revision.add("vector", it) }
        vector.addProperty(deviceId.wireId(), Math.addExact(vector.counter(deviceId.wireId()), 1))
        revision.addProperty("op_id", UUID.randomUUID().wireId())
        row.addProperty("updated_at", now)
    }

    /**
     * Serializes rows into a fresh envelope; the limit is checked after filtering, so enough
     * dropped learned rows can bring a lexicon within it.
     */
    private fun encode(dataset: Dataset, old: JsonObject?, incoming: JsonObject?, rows: Map<String, JsonObject>, now: String, lastSync: JsonElement?, filterLearned: Boolean): String {
        // With filterLearned, a learned lexicon row is kept only if its per-device counts, each
        // capped at 3, sum to at least 3: {A: 5} is kept, {A: 1, B: 1} is dropped. Manual rows and
        // other datasets always pass.
        val output = rows.values.filterNot { row ->
            if (!filterLearned || dataset != Dataset.USER_LEXICON || row.text("source") != "learned") false
            else row.getAsJsonObject("frequency_components").entrySet().sumOf { minOf(3, it.value.asLong) } < 3
        }
        require(output.size <= dataset.limit) { "同步条目数量超过上限" }
        val root = JsonObject()
        // Unknown top-level fields survive round trips; old is copied after incoming, so on a
        // shared key its value wins, and the known fields written next replace both.
        root.addUnknown(incoming, envelopeKeys); root.addUnknown(old, envelopeKeys)
        root.addProperty("format", "hexnook.sync"); root.addProperty("version", 1); root.addProperty("dataset", dataset.wireName)
        root.addProperty("exported_at", now); root.add("last_sync_at", lastSync ?: JsonNull.INSTANCE)
        root.addProperty("device_id", deviceId.wireId()); root.addProperty("sync_epoch", syncEpoch.wireId())
        root.add("items", JsonArray().also { array -> output.forEach(array::add) })
        return root.toString()
    }

    /**
     * A row not yet present is deep-copied, so later touch calls do not change the source
     * document.
     */
    private fun mergeRow(rows: MutableMap<String, JsonObject>, incoming: JsonObject, dataset: Dataset) {
        val key = incoming.text(dataset.identityKey)
        rows[key] = rows[key]?.let { local -> mergeRecord(local, incoming, dataset) } ?: incoming.deepCopy()
    }

    /**
     * Resolves a row present on both sides. The winner's fields are copied whole, while vectors
     * and, for the lexicon, frequency components merge by per-device maximum so no device's count
     * is lost.
     */
    private fun mergeRecord(local: JsonObject, remote: JsonObject, dataset: Dataset): JsonObject {
        val localRevision = local.getAsJsonObject("revision")
        val remoteRevision = remote.getAsJsonObject("revision")
        val localVector = localRevision.getAsJsonObject("vector")
        val remoteVector = remoteRevision.getAsJsonObject("vector")
        // Both flags are true when the vectors are equal.
        val localDominates = localVector.dominates(remoteVector); val remoteDominates = remoteVector.dominates(localVector)
        // 先比较代数，再比较删除状态，然后比较版本向量，并发修改时以 op_id 决定
        val remoteWins = when {
            // Settings rows have no generation or deletion state, so they go straight to the
            // vector comparison.
            dataset != Dataset.SETTINGS && local.integer("generation") != remote.integer("generation") -> remote.integer("generation") > local.integer("generation")
            dataset != Dataset.SETTINGS && local.deleted != remote.deleted -> remote.deleted
            // Remote wins only if its vector strictly covers local's; equal vectors keep local.
            localDominates || remoteDominates -> remoteDominates && !localDominates
            else -> remoteRevision.text("op_id") > localRevision.text("op_id")
        }
        return (if (remoteWins) remote else local).deepCopy().also { row ->
            val revision = row.getAsJsonObject("revision")
            // The merged vector dominates both inputs, so later comparisons see both histories.
            revision.add("vector", localVector.maxima(remoteVector))
            // Unknown fields from both sides are kept, remote first then local, so on a shared
            // unknown key local's value is the one kept.
            revision.addUnknown(remoteRevision, revisionKeys); revision.addUnknown(localRevision, revisionKeys)
            row.addUnknown(remote, entryKeys.getValue(dataset)); row.addUnknown(local, entryKeys.getValue(dataset))
            // Components merge regardless of which side won, e.g. {A: 2, B: 1} and {A: 1, C: 4}
            // give {A: 2, B: 1, C: 4}.
            if (dataset == Dataset.USER_LEXICON) row.add("frequency_components", local.getAsJsonObject("frequency_components").maxima(remote.getAsJsonObject("frequency_components")))
        }
    }

    companion object {
        /**
         * Setting keys accepted in sync documents; validSetting defines the allowed values for
         * each.
         */
        const val SCRIPT = "input.script"
        const val PUNCTUATION = "punctuation.default_mode"
        const val LEARNING = "learning.enabled"
        const val FUZZY_PINYIN = "input.fuzzy_pinyin"
        const val DOUBLE_PINYIN = "input.double_pinyin_scheme"

        /**
         * Strict parsing rejects lenient JSON, such as comments or unquoted names, before any
         * field checks run.
         */
        private val parser = GsonBuilder().setStrictness(Strictness.STRICT).create()
        /**
         * Namespace for the name-based ids from uuidV5; every derived phrase and lexicon id
         * depends on it.
         */
        private val namespace = UUID.fromString("6dae0dd4-0add-56b6-a0f4-badad1381eea")
        private val uuidPattern = Regex("""[0-9a-fA-F]{8}(?:-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}""")
        /**
         * Matches JSON integer text without leading zeros, fraction or exponent: 10 passes, 1.0
         * and 1e1 fail.
         */
        private val integerPattern = Regex("""-?(?:0|[1-9][0-9]*)""")
        /**
         * Readings are lowercase ASCII letter runs separated by single spaces, the shape
         * normalizeReading produces.
         */
        private val readingPattern = Regex("""[a-z]+(?: [a-z]+)*""")
        private val readingSeparator = Regex("""[ \t\n]+""")
        private val shortcutPattern = Regex("""[a-zA-Z]+""")
        private val phraseSeparator = Regex("""[ \t]+""")
        private val revisionKeys = setOf("vector", "op_id")
        /**
         * encode rewrites these envelope fields, so only other top-level fields are copied from
         * source documents.
         */
        private val envelopeKeys = setOf("format", "version", "dataset", "exported_at", "last_sync_at", "device_id", "sync_epoch", "items")
        private val baseRecordKeys = setOf("id", "generation", "revision", "created_at", "updated_at", "deleted_at")
        /**
         * Known entry fields per dataset; any other field on a row is carried across merges by
         * addUnknown.
         */
        private val entryKeys = mapOf(
            Dataset.PHRASES to baseRecordKeys + setOf("content", "shortcut", "order"),
            Dataset.SETTINGS to setOf("key", "value", "revision", "updated_at"),
            Dataset.USER_LEXICON to baseRecordKeys + setOf("term_key", "text", "reading", "source", "frequency_components")
        )
        private val settingsKeys = setOf(DOUBLE_PINYIN, FUZZY_PINYIN, SCRIPT, PUNCTUATION, LEARNING)

        /**
         * Checks only the envelope header of a document, not its items.
         */
        fun identifyDataset(remote: String) = readDataset(parse(remote))
        private fun parse(document: String): JsonObject {
            // Syntax errors from Gson extend JsonParseException, so every parse failure surfaces
            // as IllegalArgumentException; the next check also covers a null parse result.
            val root = try { parser.fromJson(document, JsonElement::class.java) } catch (error: JsonParseException) { throw IllegalArgumentException("同步文件不是有效 JSON", error) }
            require(root?.isJsonObject == true) { "同步文件不是 JSON 对象" }
            return root.asJsonObject
        }
        /**
         * format and version are checked before the dataset name, so a foreign document fails on
         * the format check first.
         */
        private fun readDataset(root: JsonObject): Dataset {
            require(root.text("format") == "hexnook.sync") { "不是心宿同步文件" }
            require(root.integer("version") == 1L) { "不支持此同步版本" }
            val name = root.text("dataset")
            return Dataset.entries.find { it.wireName == name } ?: throw IllegalArgumentException("不支持的数据集：$name")
        }
        /**
         * Validates a whole document and normalizes it in place: UUIDs are uppercased, counter
         * maps deduplicated, and lexicon keys and ids recomputed. A null expected accepts any
         * dataset.
         */
        private fun decode(document: String, expected: Dataset? = null): JsonObject {
            val root = parse(document)
            val dataset = readDataset(root)
            require(expected == null || dataset == expected) { "同步数据集不匹配" }
            root.text("device_id").uuid(); root.text("sync_epoch").uuid()
            root.validateDate("exported_at", nullable = true); root.validateDate("last_sync_at", nullable = true)
            val items = root.get("items")
            require(items?.isJsonArray == true) { "同步文件缺少条目" }
            // The count limit is checked before per-item validation, so an oversized file fails
            // without walking its items.
            require(items.asJsonArray.size() <= dataset.limit) { "同步条目数量超过上限" }
            items.asJsonArray.forEach { element ->
                require(element.isJsonObject) { "同步条目格式无效" }
                val row = element.asJsonObject
                row.requiredObject("revision").also { revision ->
                    revision.addProperty("op_id", revision.text("op_id").uuid())
                    revision.normalizeCounters("vector")
                }
                row.validateDate("updated_at")
                if (dataset != Dataset.SETTINGS) {
                    // Ids are uppercased as well, so phrase rows from different devices meet under
                    // one key in mergeRow.
                    row.addProperty("id", row.text("id").uuid())
                    require(row.integer("generation") >= 0) { "generation 无效" }
                    row.validateDate("created_at"); row.validateDate("deleted_at", nullable = true)
                }
                when (dataset) {
                    Dataset.PHRASES -> {
                        require(row.text("content").isNotBlank()) { "常用语内容为空" }
                        // Called only for its check that order is an integer; likewise a non-null
                        // shortcut must be text.
                        row.integer("order")
                        if (row.has("shortcut") && !row["shortcut"].isJsonNull) row.text("shortcut")
                    }
                    Dataset.SETTINGS -> {
                        require(row.text("key").isNotBlank()) { "设置键为空" }
                        val value = row.get("value") ?: throw IllegalArgumentException("设置缺少 value")
                        // Any non-integer number in the value, nested or not, rejects the file.
                        require(!value.containsFraction()) { "同步设置禁止浮点数" }
                    }
                    Dataset.USER_LEXICON -> {
                        val text = row.text("text"); val reading = row.text("reading").normalizeReading()
                        require(text.isNotEmpty() && reading.matches(readingPattern)) { "用户词或读音无效" }
                        require(row.text("source") in setOf("manual", "learned")) { "用户词来源无效" }
                        // The sent term_key only has to be text; it is then replaced by one
                        // computed from text and reading, and id by one derived from that key, so
                        // rows merge on content.
                        row.text("term_key")
                        val key = termKey(text, reading)
                        row.addProperty("term_key", key); row.addProperty("id", uuidV5(key))
                        row.addProperty("reading", reading); row.normalizeCounters("frequency_components")
                    }
                }
            }
            return root
        }

        private fun JsonElement.containsFraction(): Boolean = when {
            isJsonArray -> asJsonArray.any { it.containsFraction() }
            isJsonObject -> asJsonObject.entrySet().any { (_, element) -> element.containsFraction() }
            // A number whose text does not parse as a Long counts as fractional, so 1.5, 1e3 and
            // integers beyond Long range all return true.
            isJsonPrimitive && asJsonPrimitive.isNumber && asString.toLongOrNull() == null -> true
            else -> false
        }
        private fun JsonObject.validateDate(key: String, nullable: Boolean = false) {
            val value = get(key)
            // A missing or JSON null value passes only when nullable; otherwise the field must be
            // text that Instant.parse accepts.
            if (nullable && (value == null || value.isJsonNull)) return
            try { Instant.parse(text(key)) } catch (error: DateTimeParseException) { throw IllegalArgumentException("无效的同步时间：$key", error) }
        }
        /**
         * Rebuilds a device-to-count map with uppercase UUID keys and non-negative integer counts;
         * keys differing only in case collapse to their maximum, so lowercase a at 2 and uppercase
         * A at 5 give A at 5.
         */
        private fun JsonObject.normalizeCounters(key: String) {
            val object_ = requiredObject(key)
            val normalized = JsonObject()
            object_.entrySet().forEach { (raw, _) ->
                val device = raw.uuid(); val amount = object_.integer(raw); require(amount >= 0) { "同步计数无效" }
                normalized.addProperty(device, maxOf(amount, normalized.counter(device)))
            }
            add(key, normalized)
        }
        /**
         * Devices missing from the map count as 0.
         */
        private fun JsonObject.counter(device: String) = get(device)?.asLong ?: 0L
        /**
         * True when this has at least every counter of other; devices only in this are ignored, so
         * equal vectors dominate each other.
         */
        private fun JsonObject.dominates(other: JsonObject) = other.entrySet().all { counter(it.key) >= it.value.asLong }
        /**
         * Returns a new object with the per-device maximum and changes neither input.
         */
        private fun JsonObject.maxima(other: JsonObject) = deepCopy().also { result -> other.entrySet().forEach { (key, value) -> result.addProperty(key, maxOf(result.counter(key), value.asLong)) } }
        /**
         * add replaces an existing key, so on repeated calls the last source wins for shared
         * unknown fields.
         */
        private fun JsonObject.addUnknown(source: JsonObject?, known: Set<String>) = source?.entrySet()?.forEach { if (it.key !in known) add(it.key, it.value.deepCopy()) }
        private val JsonObject.deleted get() = get("deleted_at")?.let { !it.isJsonNull } ?: false
        /**
         * Ties on order fall back to content text, so every device sorts the same rows alike.
         */
        private fun Collection<JsonObject>.orderedPhrases() = sortedWith(compareBy<JsonObject> { it.integer("order") }.thenBy { it.text("content") })
        /**
         * A JSON null shortcut is treated as absent.
         */
        private fun JsonObject.storedPhrase() = text("content").storablePhrase(get("shortcut")?.takeIf { !it.isJsonNull }?.asString)
        /**
         * Returns the canonical form: lowercase shortcut, tab, body when a letters-only first part
         * precedes a non-blank body, else the trimmed NFC body; examples: BRB  be right back gives
         * brb\tbe right back, hello stays hello, hi there gives hi\tthere.
         */
        private fun String.storablePhrase(shortcut: String?) = trim().normalize().let { body ->
            val parts = if (shortcut != null && shortcutPattern.matches(shortcut)) listOf(shortcut, body) else body.split(phraseSeparator, limit = 2)
            val structured = parts.size == 2 && shortcutPattern.matches(parts[0]) && parts[1].isNotBlank() && parts[1].none(Char::isISOControl)
            val value = if (structured) "${parts[0].lowercase()}\t${parts[1]}" else body
            // The structured form skips the control-character check because its own tab separator
            // is one; the 256 limit counts code points, not UTF-16 units.
            if (value.isBlank() || value.codePointCount(0, value.length) > 256 || (!structured && value.any(Char::isISOControl))) null else value
        }
        /**
         * null is valid for every known key; otherwise the value must be a primitive of the type
         * and from the set listed for that key.
         */
        private fun validSetting(key: String, value: JsonElement): Boolean {
            if (key !in settingsKeys) return false
            if (value.isJsonNull) return true
            if (!value.isJsonPrimitive) return false
            val primitive = value.asJsonPrimitive
            return when (key) {
                DOUBLE_PINYIN -> primitive.isString && primitive.asString in setOf("xiaohe", "ziranma", "microsoft")
                FUZZY_PINYIN, LEARNING -> primitive.isBoolean
                PUNCTUATION -> primitive.isString && primitive.asString in setOf("english", "chinese")
                SCRIPT -> primitive.isString && primitive.asString in setOf("simplified", "traditional")
                else -> false
            }
        }
        /**
         * Called only on values that passed validSetting, so a non-null value is a boolean or
         * string primitive.
         */
        private fun settingValue(value: JsonElement) = if (value.isJsonNull) null else if (value.asJsonPrimitive.isBoolean) value.asBoolean else value.asString

        private fun JsonObject.requiredObject(key: String) = get(key)?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: throw IllegalArgumentException("同步字段 $key 必须是对象")
        private fun JsonObject.text(key: String) = get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString ?: throw IllegalArgumentException("同步字段 $key 必须是文本")
        private fun JsonObject.integer(key: String): Long {
            // Requires a JSON number written as a plain integer; a string such as "5" fails.
            val digits = get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber && integerPattern.matches(it.asString) }?.asString ?: throw IllegalArgumentException("同步字段 $key 必须是整数")
            // Digit runs beyond Long range pass the pattern but fail here with their own message.
            return digits.toLongOrNull() ?: throw IllegalArgumentException("同步整数 $key 超出范围")
        }
        /**
         * Truncating to seconds makes Instant.toString omit fractional seconds.
         */
        private fun timestamp(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
        /**
         * Uppercase text keeps map keys and op_id comparisons consistent across devices.
         */
        private fun UUID.wireId() = toString().uppercase(Locale.ROOT)
        private fun String.uuid(): String { require(matches(uuidPattern)) { "同步 UUID 无效" }; return uppercase(Locale.ROOT) }
        private fun String.normalize(): String = Normalizer.normalize(this, Normalizer.Form.NFC)
        /**
         * Example: " Ni\tHAO " becomes "ni hao".
         */
        private fun String.normalizeReading(): String = normalize().lowercase(Locale.ROOT).split(readingSeparator).filter(String::isNotEmpty).joinToString(" ")
        /**
         * Lowercase hex of the SHA-256 of NFC text, a newline and the reading: always 64
         * characters.
         */
        private fun termKey(text: String, reading: String): String = MessageDigest.getInstance("SHA-256").digest("${text.normalize()}\n$reading".toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        /**
         * Name-based UUID version 5: SHA-1 over the namespace bytes then the UTF-8 name, so the
         * same name always yields the same uppercase id.
         */
        private fun uuidV5(name: String): String {
            val namespaceBytes = ByteBuffer.allocate(16).putLong(namespace.mostSignificantBits).putLong(namespace.leastSignificantBits).array()
            val digest = MessageDigest.getInstance("SHA-1"); digest.update(namespaceBytes); val bytes = digest.digest(name.toByteArray(Charsets.UTF_8))
            // Sets the version nibble to 5 and the variant bits; the UUID is read from the first
            // 16 of the 20 digest bytes.
            bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x50).toByte(); bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
            val buffer = ByteBuffer.wrap(bytes); return UUID(buffer.long, buffer.long).wireId()
        }
    }
}
