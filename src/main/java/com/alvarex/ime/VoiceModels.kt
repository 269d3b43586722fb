/*
 * Manages offline voice model packs by parsing a built-in manifest into VoicePack entries, keeping
 * those that match the device runtime ABI, and downloading, verifying and unpacking them under the
 * app's no-backup storage. download queues work on one daemon thread. Each job calls fetch, which
 * runs downloadVerified to try each mirror and has transfer resume into a ".part" file. install
 * then unpacks through a staging directory and writes an ".installed" marker holding the expected
 * SHA-256. The running and progress maps are shared between callers and the worker thread, and
 * listeners receive progress and completion on the main looper.
 */
package com.alvarex.ime

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream

object VoiceModels {
    const val RUNTIME = "runtime"

    const val OSS_BASE = "https://voice-mirror.example/voice/"
    const val GITHUB_BASE = "https://releases.example/ime-releases/voice-v1/"

    // Each line: id|title|file|sha256|size|unpacked size|required[|abi]
    val packs: List<VoicePack> = parseManifest(
        """
        runtime|离线语音运行库|voice-runtime-arm64.zip|80b05f88ad7ea3ca03bfca82ff582dcf19a1241479c797242e49193accf60243|9220498|24892792|true|arm64-v8a
        runtime|离线语音运行库|voice-runtime-x86_64.zip|b072ac259484cb9ef4edd04710202e6576c2e894cdf3695cc5d1d95001cca05e|10275292|28151344|true|x86_64
        vad|语音端点检测|voice-vad.zip|9a2f3843911e2a0ea1aeb7f47ad8c19721121b9537207d9d2583e91030a5b38b|148240|212860|true
        stream|实时识别模型|voice-stream-zh.zip|971306361fd4d7ec158a7c3f38d180b5d0785995ce809b9e7d962b413a66b315|21087719|25354625|true
        refine|高精度整句模型|voice-refine-sensevoice.zip|98f6b33b21ecd494bff939442fb0e8f7d23cb82ecf69db10820480ccaccc2379|160304482|239549735|false
        """.trimIndent()
    )

    /**
     * Blank lines are skipped, and any other line without 7 or 8 fields fails require, so a
     * malformed manifest throws while the object initializes. An empty or "*" ABI field means the
     * pack applies to every ABI.
     */
    internal fun parseManifest(source: String): List<VoicePack> {
        val ids = mutableSetOf<String>()
        val files = mutableSetOf<String>()
        val parsed = source.lineSequence().filter(String::isNotBlank).map { line ->
            val parts = line.split('|')
            require(parts.size == 7 || parts.size == 8)
            val abi = parts.getOrNull(7)?.takeIf { it.isNotBlank() && it != "*" }
            // Uniqueness is keyed by id plus ABI, so runtime@arm64-v8a and runtime@x86_64 can
            // coexist, while a second ABI-less line with the same id is rejected. File names must
            // be unique on their own.
            require(parts[0].matches(Regex("[a-z0-9-]+")) && ids.add(parts[0] + "@" + (abi ?: "*")))
            require(parts[1].isNotBlank() && (parts[2].matches(Regex("[a-z0-9_-]+\\.zip")) && files.add(parts[2])))
            require(parts[3].matches(Regex("[0-9a-f]{64}")))
            val size = parts[4].toLong()
            val unpacked = parts[5].toLong()
            require(size > 0 && unpacked > 0)
            // toBooleanStrict accepts only the exact strings "true" and "false".
            VoicePack(parts[0], parts[1], parts[2], parts[3], size, unpacked, parts[6].toBooleanStrict(), abi)
        }.toList()
        require(parsed.isNotEmpty())
        return parsed
    }

    /**
     * This is null when VoiceRuntime reports no ABI or no runtime pack is listed for it. In that
     * case packsForDevice keeps only ABI-less packs and baseReady is false.
     */
    fun runtimeAbi(): String? = VoiceRuntime.abi()?.takeIf { abi -> packs.any { it.id == RUNTIME && it.abi == abi } }
    internal fun packsFor(abi: String?) = packs.filter { it.abi == null || it.abi == abi }
    fun packsForDevice() = packsFor(runtimeAbi())
    /**
     * first throws for an id outside the device list, and the download worker's runCatching turns
     * that into an error message.
     */
    fun pack(id: String) = packsForDevice().first { it.id == id }
    fun root(context: Context) = File(context.noBackupFilesDir, "voice")
    fun packDir(context: Context, id: String) = File(root(context), id)
    private fun marker(context: Context, id: String) = File(packDir(context, id), ".installed")
    /**
     * A pack counts as installed only when its marker text equals the manifest hash, so a manifest
     * entry with a new hash makes an older install read as missing. An unreadable or absent marker
     * yields false.
     */
    fun isInstalled(context: Context, id: String) =
        packsForDevice().firstOrNull { it.id == id }?.let { runCatching { marker(context, id).readText().trim() == it.sha256 }.getOrDefault(false) } ?: false
    fun baseReady(context: Context) = runtimeAbi() != null && packsForDevice().filter { it.required }.all { isInstalled(context, it.id) }
    fun refineReady(context: Context) = isInstalled(context, "refine")
    fun punctReady(context: Context) = isInstalled(context, "punct")
    /**
     * Removing the partial archive as well means a later download starts from zero instead of
     * resuming.
     */
    fun delete(context: Context, id: String) { packDir(context, id).deleteRecursively(); File(root(context), id + ".part").delete() }

    interface Listener {
        fun onProgress(id: String, done: Long, total: Long)
        fun onFinished(id: String, error: String?)
    }

    private val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "alvarex-voice-download").apply { isDaemon = true } }
    private val main by lazy { Handler(Looper.getMainLooper()) }
    // Pack id -> cancellation requested
    private val running = ConcurrentHashMap<String, Boolean>()
    private val listeners = CopyOnWriteArraySet<Listener>()
    private val progress = ConcurrentHashMap<String, Pair<Long, Long>>()
    fun addListener(listener: Listener) { listeners.add(listener) }
    fun removeListener(listener: Listener) { listeners.remove(listener) }
    fun isDownloading(id: String) = running.containsKey(id)
    fun progressOf(id: String) = progress[id]
    /**
     * replace only changes an existing key, so cancelling an id that is not queued or running
     * records nothing. The worker sees true at its next check.
     */
    fun cancel(id: String) { running.replace(id, true) }

    fun download(context: Context, ids: List<String>) {
        val app = context.applicationContext
        // putIfAbsent claims the id atomically, so a repeated request while it is queued or
        // running is ignored. Already installed ids are skipped without any callback.
        ids.filter { id -> !isInstalled(app, id) && running.putIfAbsent(id, false) == null }.forEach { id ->
            executor.execute {
                // Any failure, including cancellation, becomes a message, and null means success.
                // running is cleared before listeners are told, so isDownloading is already false
                // inside onFinished.
                val error = runCatching { fetch(app, pack(id)) }.exceptionOrNull()?.let(::describe)
                running.remove(id)
                progress.remove(id)
                main.post { listeners.forEach { it.onFinished(id, error) } }
            }
        }
    }

    private fun describe(error: Throwable) = when (error) {
        is Cancelled -> "已取消"
        is UnknownHostException, is ConnectException, is SocketTimeoutException -> "网络不可用，请稍后重试"
        is SecurityException -> "文件校验失败，已删除损坏的下载"
        else -> error.message ?: "下载失败"
    }

    /**
     * The cancel check after downloading keeps a complete but cancelled archive from being
     * installed. The ".part" file is deleted only after install succeeds, so a failure leaves it
     * in place for a later resume.
     */
    internal fun fetch(context: Context, pack: VoicePack, bases: List<String> = listOf(OSS_BASE, GITHUB_BASE)) {
        val dir = root(context).apply { mkdirs() }
        val archive = File(dir, pack.id + ".part")
        downloadVerified(archive, pack, bases)
        if (running[pack.id] == true) throw Cancelled()
        install(context, pack, archive)
        archive.delete()
    }

    /**
     * Each mirror gets at most two attempts. For example, if the first mirror fails the hash check
     * twice and the second throws ConnectException, last holds the ConnectException and that is
     * what gets thrown.
     */
    internal fun downloadVerified(part: File, pack: VoicePack, bases: List<String>) {
        require(bases.isNotEmpty())
        var last: Exception? = null
        for (base in bases) {
            // A checksum mismatch retries the same mirror once; any other error moves on to the next mirror.
            var attempt = 0
            while (attempt < 2) {
                try {
                    if (running[pack.id] == true) throw Cancelled()
                    // A part longer than the manifest size cannot be a valid prefix, so it is
                    // discarded before requesting.
                    if (part.length() > pack.size) part.delete()
                    transfer(URL(base + pack.file), part, pack)
                    if (part.length() != pack.size) throw EOFException("下载未完成")
                    // Deleting the file on a mismatch makes the retry download from zero rather
                    // than resume onto corrupt bytes.
                    if (sha256(part) != pack.sha256) { part.delete(); throw SecurityException("sha256") }
                    return
                } catch (cancelled: Cancelled) {
                    throw cancelled
                } catch (error: Exception) {
                    last = error
                    if (error !is SecurityException) break
                    attempt++
                }
            }
        }
        throw checkNotNull(last)
    }

    // Resumes into the existing part file with a Range request and follows redirects manually.
    private fun transfer(start: URL, part: File, pack: VoicePack) {
        var url = start
        // Each 3xx response uses up one of the six passes, so a seventh hop ends in the redirect
        // error below.
        repeat(6) {
            val offset = if (part.isFile) part.length() else 0L
            // An already complete part needs no request, and the caller goes on to check its
            // length and hash.
            if (offset >= pack.size) return
            val conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            conn.instanceFollowRedirects = false
            // Identity encoding keeps the body bytes equal to the file bytes, which the offset and
            // size arithmetic relies on.
            conn.setRequestProperty("Accept-Encoding", "identity")
            if (offset > 0) conn.setRequestProperty("Range", "bytes=$offset-")
            conn.setRequestProperty("User-Agent", "AlvarexIME-Android/0.7.0")
            try {
                val status = conn.responseCode
                if (status in 300..399) {
                    // The two-argument URL constructor resolves a relative Location against the
                    // current URL.
                    url = URL(url, conn.getHeaderField("Location") ?: throw IOException("HTTP $status"))
                    return@repeat
                }
                val partial = status == 206
                if (status != 200 && !partial) throw IOException("HTTP $status")
                // For a 1000-byte pack with 400 bytes on disk, the server must answer exactly
                // "bytes 400-999/1000"; anything else throws rather than splicing mismatched data.
                if (partial && conn.getHeaderField("Content-Range") != "bytes $offset-${pack.size - 1}/${pack.size}") throw IOException("续传范围不匹配")
                RandomAccessFile(part, "rw").use { out ->
                    if (partial) out.seek(offset) else out.setLength(0L)
                    var done = if (partial) offset else 0L
                    var reported = 0L
                    conn.inputStream.use { input ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            if (running[pack.id] == true) throw Cancelled()
                            val read = input.read(buffer)
                            if (read < 0) break
                            done += read
                            // Stopping before the write keeps the part file from ever growing past
                            // the manifest size.
                            if (done > pack.size) throw IOException("文件超出清单大小")
                            out.write(buffer, 0, read)
                            progress[pack.id] = done to pack.size
                            val now = System.nanoTime()
                            // Progress posts are limited to about one per 120 ms. done is copied
                            // into current because it keeps changing before the posted lambda
                            // runs.
                            if (now - reported > 120_000_000L) {
                                if (listeners.isNotEmpty()) {
                                    val current = done
                                    main.post { listeners.forEach { it.onProgress(pack.id, current, pack.size) } }
                                }
                                reported = now
                            }
                        }
                    }
                }
                return
            } finally {
                conn.disconnect()
            }
        }
        throw IOException("重定向过多")
    }

    /**
     * downloadVerified rethrows this type ahead of its general catch, so a cancellation skips the
     * mirror fallback.
     */
    private class Cancelled : Exception()

    internal fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(256 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        /**
         * Each byte becomes two lowercase hex digits, matching the 64-character lowercase form the
         * manifest requires.
         */
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    // Unpacks into a staging directory first so a failed install never leaves a half-written pack.
    internal fun install(context: Context, pack: VoicePack, zip: File) {
        val target = packDir(context, pack.id)
        val staging = File(root(context), pack.id + ".staging").apply { deleteRecursively(); mkdirs() }
        ZipInputStream(zip.inputStream().buffered()).use { input ->
            while (true) {
                val entry = input.nextEntry ?: break
                // Comparing canonical paths rejects entries such as "../x" that would resolve
                // outside the staging directory.
                val out = File(staging, entry.name).also { file ->
                    if (!file.canonicalPath.startsWith(staging.canonicalPath + File.separator)) throw SecurityException("zip path")
                }
                if (entry.isDirectory) out.mkdirs() else { out.parentFile?.mkdirs(); out.outputStream().use { input.copyTo(it) } }
            }
        }
        // The marker is written only after every entry has been extracted, so a staging directory
        // without it is incomplete.
        File(staging, ".installed").writeText(pack.sha256)
        target.deleteRecursively()
        // The old directory is removed first so the rename has a free target. If the rename fails,
        // the pack reads as not installed.
        if (!staging.renameTo(target)) throw IOException("无法写入语音包")
    }

    fun installLocal(context: Context, id: String, zip: File) {
        val pack = pack(id)
        // The size check comes first so a wrong-sized file is rejected without being hashed.
        if (zip.length() != pack.size || sha256(zip) != pack.sha256) throw SecurityException("sha256")
        install(context, pack, zip)
    }

    /**
     * Units are decimal. For example, 160304482 bytes gives "160 MB" and 148240 gives "148 KB".
     */
    fun formatSize(bytes: Long): String = when {
        bytes >= 1_000_000_000L -> "%.1f GB".format(bytes / 1_000_000_000.0)
        bytes >= 1_000_000L -> "%.0f MB".format(bytes / 1_000_000.0)
        else -> "%.0f KB".format(bytes / 1_000.0)
    }
}
