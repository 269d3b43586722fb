/*
 * Keeps a user dictionary file and a phrase file in one directory, and backs them up to and
 * restores them from a single JSON document. Every public call runs under one lock shared by all
 * instances. It first replays any restore left unfinished in the pending file. Each change bumps a
 * per-directory generation counter that callers receive through withCurrentData. A merge saves a
 * snapshot for one level of undo, and a restore discards that snapshot.
 */
package com.alvarex.ime

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.Strictness
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.File
import java.io.FileOutputStream
import java.io.StringReader
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.temporal.ChronoUnit

/**
 * 单文件 JSON 备份/恢复。格式 schema 1；短语为 `编码\t短语`。恢复先校验完整性，再原子替换两个文件，
 * 不合并旧数据。
 */
class UserDataBackup(private val directory: File) {

    /**
     * Counts returned by restore: dictionary lines that do not start with "#", all phrases, and
     * phrases with no tab (uncoded).
     */
    data class Summary(val words: Int, val phrases: Int, val uncoded: Int)

    /** 在锁内先完成未完成的恢复，再以当前代数执行 [action]。 */
    fun <T> withCurrentData(action: (generation: Long) -> T): T = synchronized(lock) {
        recover()
        /**
         * The generation is read after recover, so a replayed restore is already counted.
         */
        action(generations[key] ?: 0L)
    }

    fun dictionaryText(): String = withCurrentData { read(dictionary) }
    fun phrases(): List<String> = withCurrentData { read(phrase).lineSequence().filter { it.isNotBlank() }.toList() }

    fun replaceSyncedDictionary(source: String) = withCurrentData {
        require(source.toByteArray().size <= MAX_BYTES)
        // Rewrites and bumps the generation only when the text differs, so an identical sync
        // leaves the counter unchanged.
        if (read(dictionary) != source) {
            writeAtomic(dictionary, source)
            generations[key] = (generations[key] ?: 0L) + 1L
        }
    }

    fun replaceSyncedPhrases(source: String) = withCurrentData {
        require(source.toByteArray().size <= MAX_BYTES)
        if (read(phrase) != source) {
            writeAtomic(phrase, source)
            generations[key] = (generations[key] ?: 0L) + 1L
        }
    }

    fun replacePhrases(source: String, allowUncoded: Boolean = false) = withCurrentData {
        // With allowUncoded false, any line without a valid code part throws and nothing is
        // written.
        val values = phraseLines(source.lineSequence(), allowUncoded)
        writeAtomic(phrase, values.joinToString("\n"))
        generations[key] = (generations[key] ?: 0L) + 1L
    }

    /**
     * 将外部词表合并到用户词库。按规范化键去重，既有条目优先；导入新词须带正整数词频。
     * 返回新增条数。
     */
    fun mergeDictionary(source: String): Int = withCurrentData {
        val current = dictionaryLines(read(dictionary).lineSequence())
        // Keys of the existing entries come first in the set, so seen.add rejects duplicates.
        // Existing entries win, and within the source the first occurrence wins.
        val seen = current.mapNotNull(::dictionaryKey).toMutableSet()
        val added = dictionaryLines(source.lineSequence()).filter { !it.startsWith("#") }.map { line ->
            val parts = line.split(*charArrayOf())
            val key = requireNotNull(dictionaryKey(line)) { "" }
            // Frequency must parse as a positive Int, and the line must have 3 or 4 fields; "0" or
            // a fifth field fails.
            val frequency = parts.getOrNull(2)?.toIntOrNull()?.takeIf { it > 0 && parts.size in 3..4 }
            require(frequency != null) { "词频必须为正整数" }
            // A missing or unparsable sync value becomes 0, and a negative one such as -5 is
            // clamped to 0.
            val sync = parts.getOrNull(3)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
            Pair(key, "$key\t$frequency\t$sync")
        }.filter { seen.add(it.first) }.map { it.second }.toList()
        if (added.isNotEmpty()) {
            // When nothing was added there is no write and no generation bump, and the result is
            // 0.
            val updated = dictionaryLines((current + added).asSequence()).joinToString("\n")
            require(updated.toByteArray().size <= MAX_BYTES) { "" }
            // Snapshot is written before the dictionary, so the undo copy already exists if the
            // second write fails.
            writeAtomic(previousDictionary, current.joinToString("\n"))
            writeAtomic(dictionary, updated)
            generations[key] = (generations[key] ?: 0L) + 1L
        }
        added.size
    }

    /** 撤销最近一次 [mergeDictionary] 的结果，只恢复覆盖现场；没有可撤销导入时返回 false。 */
    fun undoDictionaryMerge(): Boolean = withCurrentData {
        if (!previousDictionary.isFile) return@withCurrentData false
        writeAtomic(dictionary, read(previousDictionary))
        generations[key] = (generations[key] ?: 0L) + 1L
        // Deleting the snapshot limits undo to one step; a second call returns false.
        Files.delete(previousDictionary.toPath())
        true
    }

    private fun dictionaryKey(line: String): String? {
        if (line.startsWith("#")) return null
        val parts = line.split(*charArrayOf())
        val code = parts.first().trim().replace('\'', ' ').split(Regex("")).joinToString(" ")
        val word = parts.getOrNull(1) ?: return null
        return code.takeIf { it.matches(Regex("")) && !word.isBlank() && word.none(Char::isWhitespace) }?.let { "$it\t$word" }
    }

    fun export(): String = withCurrentData {
        val words = dictionaryLines(read(dictionary).lineSequence())
        // Tabs become spaces in the exported phrases; decode normalizes them back through
        // phraseLines.
        val phrases = phraseLines(read(phrase).lineSequence(), true).map { it.replace('\t', ' ') }
        encode(words, phrases)
    }

    fun restore(source: String): Summary = synchronized(lock) {
        // The whole backup is validated before any file is touched, so bad input throws with the
        // local data unchanged.
        val payload = decode(source)
        recover()
        // Re-encoding the payload stores the cleaned lines, so a later replay of the pending file
        // decodes the same data.
        writeAtomic(pending, encode(payload.words, payload.phrases))
        // This call applies the pending file just written.
        recover()
        Summary(payload.words.count { !it.startsWith("#") }, payload.phrases.size, payload.phrases.count { '\t' !in it })
    }

    private fun recover() {
        // The pending file is removed last, so a crash part-way leaves it in place and the next
        // call replays the whole restore.
        if (!pending.exists()) return
        val payload = decode(read(pending))
        writeAtomic(dictionary, payload.words.joinToString("\n"))
        writeAtomic(phrase, payload.phrases.joinToString("\n"))
        generations[key] = (generations[key] ?: 0L) + 1L
        // A restore makes the merge snapshot stale, so it is dropped.
        Files.deleteIfExists(previousDictionary.toPath())
        Files.delete(pending.toPath())
    }

    private fun read(file: File): String {
        // Missing files read as empty text; files over MAX_BYTES throw IllegalArgumentException.
        if (!file.exists()) return ""
        require(file.length() <= MAX_BYTES) { "本机文件超过备份上限" }
        return file.readText()
    }

    private fun decode(source: String): Payload {
        val root = try {
            JsonReader(StringReader(source.removePrefix(""))).use { reader ->
                reader.strictness = Strictness.STRICT
                JsonParser.parseReader(reader).asJsonObject.also {
                    // Rejects trailing content after the root object.
                    require(reader.peek() == JsonToken.END_DOCUMENT)
                }
            }
        } catch (error: Exception) {
            // Malformed JSON, a non-object root and trailing data all surface as one
            // IllegalArgumentException.
            throw IllegalArgumentException("备份文件无法解析", error)
        }
        // Compares the element's JSON text with "1", so a number 1 passes but the string "1" does
        // not.
        require(root.get("schema")?.toString() == "1") { "" }
        require(root.get("engineCommit")?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }?.asString?.isNotBlank() == true) { "备份缺少引擎版本" }
        // A missing exportedAt makes asString fail inside runCatching, which counts as a format
        // error.
        require(runCatching { Instant.parse(root.get("exportedAt").asString) }.isSuccess) { "备份时间格式错误" }
        return Payload(dictionaryLines(root.strings("userDictionary", 200_000)), phraseLines(root.strings("phrases", 10_000), true))
    }

    private fun JsonObject.strings(field: String, limit: Int): Sequence<String> {
        val value = get(field)
        // Mapping is lazy, so a non-string element throws only when cleanLines consumes it.
        require(value != null && value.isJsonArray && value.asJsonArray.size() <= limit) { field }
        return value.asJsonArray.asSequence().map {
            require(it.isJsonPrimitive && it.asJsonPrimitive.isString) { "$field 必须是文本列表" }
            it.asString
        }
    }

    private fun dictionaryLines(lines: Sequence<String>): List<String> = cleanLines(lines, 200_000)

    private fun phraseLines(lines: Sequence<String>, allowUncoded: Boolean): List<String> =
        cleanLines(lines, 10_000).map { line ->
            val parts = line.split(Regex(""), limit = 2)
            // The code part is lowercased, and distinct then merges lines that differ only in code
            // case.
            parts.takeIf { it.size == 2 && it[0].matches(Regex("")) && it[1].none(Char::isISOControl) }
                ?.let { "${it[0].lowercase()}\t${it[1]}" }
                ?: line.takeIf { allowUncoded && it.none(Char::isISOControl) }
                ?: throw IllegalArgumentException("每行需填写英文缩写、空格和常用语")
        }.distinct()

    private fun cleanLines(lines: Sequence<String>, limit: Int): List<String> {
        val clean = lines.map { it.trim() }.filter { it.isNotEmpty() }.onEach {
            // Lines are trimmed and empty ones dropped; each must have at most 256 code points and
            // no control characters other than tab.
            require(it.codePointCount(0, it.length) <= 256 && it.none { ch -> ch != '\t' && ch.isISOControl() }) { "备份条目过长或包含控制字符" }
        }.distinct().take(limit + 1).toList()
        require(clean.size <= limit) { "" }
        return clean
    }

    private fun encode(words: List<String>, phrases: List<String>): String {
        val root = JsonObject()
        root.addProperty("schema", 1)
        root.addProperty("exportedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
        root.addProperty("engineCommit", "")
        root.add("userDictionary", JsonArray().apply { words.forEach(::add) })
        root.add("phrases", JsonArray().apply { phrases.forEach(::add) })
        // A backup larger than MAX_BYTES is refused rather than produced.
        return root.toString().also { require(it.toByteArray().size <= MAX_BYTES) { "" } }
    }

    private data class Payload(val words: List<String>, val phrases: List<String>)

    private val dictionary = File(directory, "user_dict.txt")
    private val phrase = File(directory, "phrases.txt")
    private val pending = File(directory, "backup.pending.json")
    /**
     * Generations are keyed by absolute path, so instances for the same directory share one
     * counter.
     */
    private val key = directory.absolutePath
    private val previousDictionary = File(directory, "user_dict.previous.txt")

    companion object {
        const val MAX_BYTES = 32 * 1024 * 1024
        // Companion-level lock serializes every instance in the process, not just one object.
        private val lock = Any()
        private val generations = mutableMapOf<String, Long>()

        fun writeAtomic(file: File, content: String) {
            val parent = checkNotNull(file.parentFile)
            parent.mkdirs()
            // The temporary file lives in the target's directory so the rename stays on one
            // filesystem and can be atomic.
            val temporary = File.createTempFile("alvarex-", ".tmp", parent)
            try {
                FileOutputStream(temporary).use {
                    it.write(content.toByteArray())
                    // Syncing before the move means the renamed file is already on disk.
                    it.fd.sync()
                }
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } finally {
                // Removes the temporary file if writing or the move failed; after a successful
                // move there is nothing left to delete.
                temporary.delete()
            }
        }
    }
}
