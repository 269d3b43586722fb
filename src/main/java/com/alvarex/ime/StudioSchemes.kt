/*
 * Keeps named keyboard appearance and layout schemes as JSON maps in the "studio" preferences, and
 * moves them to and from files chosen through content URIs. Saving an appearance copies its
 * background image and candidate font into a per-name folder under filesDir and rewrites the
 * theme's paths to point there. Zip export writes those files plus theme.json, and zip import
 * unpacks them into theme/imported and rebuilds the paths. Layout schemes snapshot the whole
 * "layouts" preference store, and applying one replaces that store and bumps a timestamp in the
 * "keyboard" preferences.
 */
package com.alvarex.ime

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.net.Uri
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONException
import org.json.JSONObject

/**
 * 命名方案库。
 * - 外观方案：{ 方案名 -> KeyboardTheme.toJson() }，持久化在 studio prefs 的 themeSchemes。
 * - 布局方案：{ 方案名 -> { 布局键 -> 布局串 } }，持久化在 studio prefs 的 layoutSchemes。
 * 另支持把外观导出/导入为单个 zip（含背景图源与字体）。
 */
object StudioSchemes {

    private const val THEME_SCHEMES = "themeSchemes"
    private const val LAYOUT_SCHEMES = "layoutSchemes"

    /**
     * One store holds both scheme maps, each saved as a JSON object string keyed by scheme name.
     */
    private fun prefs(c: Context) = c.getSharedPreferences("studio", Context.MODE_PRIVATE)

    // ---------- 外观方案 ----------
    fun themeNames(c: Context): List<String> = runCatching {
        // A missing or unparsable map yields an empty list instead of throwing, and the names come
        // back sorted.
        JSONObject(prefs(c).getString(THEME_SCHEMES, "{}")!!).keys().asSequence().toList().sorted()
    }.getOrDefault(emptyList())

    fun saveTheme(c: Context, name: String, theme: KeyboardTheme) {
        // The files are read into memory before the scheme folder is wiped. A missing or
        // unreadable map starts as an empty object.
        val all = runCatching { JSONObject(prefs(c).getString(THEME_SCHEMES, "{}")!!) }.getOrDefault(JSONObject())
        // A scheme saved again under its own name has its files in its folder, so they are read
        // before the folder is wiped.
        val bg = theme.backgroundImage?.let { File(c.filesDir, it) }?.takeIf { it.isFile }?.readBytes()
        // "system" stands for the platform font and has no file, so only a real file under
        // filesDir is copied.
        val font = theme.candidateFont?.takeIf { it != "system" }?.let { File(c.filesDir, it) }?.takeIf { it.isFile }
        val fontBytes = font?.readBytes()
        // 复制资源到方案目录
        val dir = File(c.filesDir, "theme/schemes/${safe(name)}").apply { deleteRecursively(); mkdirs() }
        var t = theme
        theme.backgroundImage?.let { _ ->
            bg?.let { File(dir, "bg.jpg").writeBytes(it) }
            // The stored path always ends in bg.jpg, whatever the source file was called.
            t = t.copy(backgroundImage = "theme/schemes/${safe(name)}/bg.jpg")
        }
        t.candidateFont?.takeIf { it != "system" }?.let { _ ->
            if (font != null && fontBytes != null) {
                File(dir, font.name).writeBytes(fontBytes)
                // The font keeps its file name, so theme/fonts/font-123.ttf becomes
                // theme/schemes/<safe name>/font-123.ttf. If the font file was missing, the old
                // path stays.
                t = t.copy(candidateFont = "theme/schemes/${safe(name)}/${font.name}")
            }
        }
        // put replaces any scheme that already has this name.
        all.put(name, t.toJson())
        prefs(c).edit().putString(THEME_SCHEMES, all.toString()).apply()
    }

    /**
     * A missing name gives "", which becomes null. fromJson runs outside runCatching, so anything
     * it throws reaches the caller.
     */
    fun loadTheme(c: Context, name: String): KeyboardTheme? = runCatching {
        val all = JSONObject(prefs(c).getString(THEME_SCHEMES, "{}")!!)
        all.optString(name, "")
    }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { KeyboardTheme.fromJson(it) }

    fun deleteTheme(c: Context, name: String) {
        val all = runCatching { JSONObject(prefs(c).getString(THEME_SCHEMES, "{}")!!) }.getOrDefault(JSONObject())
        all.remove(name)
        prefs(c).edit().putString(THEME_SCHEMES, all.toString()).apply()
        // Removes the copied background and font after the map entry is gone.
        File(c.filesDir, "theme/schemes/${safe(name)}").deleteRecursively()
    }

    /** 导出当前外观为单个 .zip（含背景图 + 背景源 + 字体） */
    fun exportTheme(c: Context, theme: KeyboardTheme, uri: Uri) {
        // Mode "wt" truncates the target, so a shorter zip leaves no trailing bytes from an older
        // file.
        c.contentResolver.openOutputStream(uri, "wt")!!.use { out ->
            ZipOutputStream(out).use { z ->
                var t = theme
                // addEntry returns the entry name or null, so the exported background path is
                // "bg.jpg" when the file exists and null when it does not.
                t = t.copy(backgroundImage = addEntry(z, c, theme.backgroundImage, "bg.jpg"))
                // "system" passes through unchanged. A file font becomes fonts/<name>, the prefix
                // importTheme looks for.
                t = t.copy(candidateFont = theme.candidateFont
                    ?.let { if (it == "system") it else addEntry(z, c, it, "fonts/" + File(it).name) })
                // The background source file gets no path in the JSON. Import finds it by the
                // fixed entry name bg-src.jpg.
                addEntry(z, c, BackgroundImage.source(c).relativeTo(c.filesDir).path, "bg-src.jpg")
                // theme.json is written last, after both paths have been rewritten to entry names.
                z.putNextEntry(ZipEntry("theme.json")); z.write(t.toJson().toByteArray()); z.closeEntry()
            }
        }
    }

    /**
     * A null path or a path that is not a file writes no entry and returns null.
     */
    private fun addEntry(z: ZipOutputStream, c: Context, rel: String?, entryName: String): String? {
        if (rel == null) return null
        val f = File(c.filesDir, rel).takeIf { it.isFile } ?: return null
        z.putNextEntry(ZipEntry(entryName)); f.inputStream().use { it.copyTo(z) }; z.closeEntry()
        return entryName
    }

    /** 从 .zip 导入外观，返回解析后的 KeyboardTheme（资源解到 theme/imported/） */
    fun importTheme(c: Context, uri: Uri): KeyboardTheme {
        // Each import clears the previous import's folder before unpacking.
        val dst = File(c.filesDir, "theme/imported").apply { deleteRecursively(); mkdirs() }
        var json: String? = null
        var total = 0L
        // The 40 MiB cap applies to the uncompressed bytes of all entries together. With two 25
        // MiB entries, the check fails while reading the second one.
        val max = 40L * 1024 * 1024
        c.contentResolver.openInputStream(uri)!!.use { inp ->
            ZipInputStream(inp).use { z ->
                while (true) {
                    val e = z.nextEntry ?: break
                    val n = e.name.replace('\\', '/')
                    // Backslashes are normalised first, so "..\x" is also rejected. Together with
                    // the leading-slash check, this keeps every written file under dst.
                    if (n.contains("..") || n.startsWith("/")) throw IllegalArgumentException("方案文件包含非法路径")
                    if (e.isDirectory) continue
                    val b = z.readBytes(); total += b.size
                    if (total > max) throw IllegalArgumentException("方案文件过大")
                    // Only these names are written. Other entries are still read and counted
                    // against the cap, then dropped.
                    when {
                        n == "theme.json" -> json = String(b)
                        n == "bg.jpg" || n == "bg-src.jpg" || n.startsWith("fonts/") -> {
                            val f = File(dst, n); f.parentFile?.mkdirs(); f.writeBytes(b)
                        }
                    }
                }
            }
        }
        // An archive without theme.json is rejected even if it holds images or fonts.
        val t = KeyboardTheme.fromJson(json ?: throw IllegalArgumentException("不是有效的外观方案文件"))
        // 把导入的背景源图复制到草稿（只有 bg-src.jpg 时才改名放入）
        File(dst, "bg-src.jpg").takeIf { it.isFile }?.let { src ->
            File(c.filesDir, "theme/bg-src-draft.jpg").also { it.parentFile?.mkdirs() }.let { df -> src.copyTo(df, true) }
        }
        // The background path depends on whether bg.jpg was unpacked, not on the value in the
        // JSON.
        val bg = File(dst, "bg.jpg").takeIf { it.isFile }?.let { "theme/imported/bg.jpg" }
        // 字体：解析到 filesDir 并校验可用，否则只保留 system
        val fontRel = t.candidateFont?.takeIf { it.startsWith("fonts/") }?.let { "theme/imported/" + it }
            ?.takeIf { File(c.filesDir, it).isFile }
            ?.takeIf { runCatching { Typeface.createFromFile(File(c.filesDir, it)) }.isSuccess }
        // A font is kept only if it was unpacked and Typeface can load it. Otherwise "system"
        // survives and any other value becomes null.
        return t.copy(backgroundImage = bg, candidateFont = fontRel ?: t.candidateFont?.takeIf { it == "system" })
    }

    /** 导入用户提供的候选词字体（ttf/otf），校验可用后存入 filesDir，并清理旧的导入字体。返回相对路径。 */
    fun importFont(c: Context, uri: Uri, displayName: String?): String {
        // "Foo.OTF" gives "otf", while "foo.woff" or a null name falls back to "ttf".
        val ext = displayName?.substringAfterLast('.', "")?.lowercase().let { if (it == "ttf" || it == "otf") it else "ttf" }
        val dir = File(c.filesDir, "theme/fonts").apply { mkdirs() }
        // The millisecond timestamp gives each import its own file name.
        val out = File(dir, "font-${System.currentTimeMillis()}.$ext")
        c.contentResolver.openInputStream(uri)!!.use { inp -> out.outputStream().use { inp.copyTo(it) } }
        val len = out.length()
        // Empty files and files over 40 MiB are deleted before the error is thrown.
        if (len !in 1..(40L * 1024 * 1024)) {
            out.delete(); throw IllegalArgumentException("字体文件无效")
        }
        if (runCatching { Typeface.createFromFile(out) }.getOrNull() == null) {
            out.delete(); throw IllegalArgumentException("无法读取该字体文件")
        }
        // 清理旧的导入字体（当前外观未引用时）
        dir.listFiles()?.filter { it != out && it.name.startsWith("font-") }?.forEach { old ->
            if (KeyboardTheme.load(c).candidateFont?.endsWith(old.name) != true) old.delete()
        }
        // The path is relative to filesDir, the same form the theme fields use.
        return "theme/fonts/" + out.name
    }

    // ---------- 布局方案 ----------
    private fun layoutStore(c: Context) = c.getSharedPreferences("layouts", Context.MODE_PRIVATE)

    /** 读取当前所有布局（键 -> 布局串） */
    @Throws(JSONException::class)
    fun currentLayouts(c: Context): JSONObject {
        val o = JSONObject()
        // Non-string preference values are skipped.
        for ((k, v) in layoutStore(c).all) if (v is String) o.put(k, v)
        return o
    }

    fun layoutNames(c: Context): List<String> = runCatching {
        JSONObject(prefs(c).getString(LAYOUT_SCHEMES, "{}")!!).keys().asSequence().toList().sorted()
    }.getOrDefault(emptyList())

    fun saveLayoutScheme(c: Context, name: String) {
        val all = runCatching { JSONObject(prefs(c).getString(LAYOUT_SCHEMES, "{}")!!) }.getOrDefault(JSONObject())
        // Stores a snapshot of the current layouts. Later layout edits do not change the saved
        // scheme.
        all.put(name, currentLayouts(c))
        prefs(c).edit().putString(LAYOUT_SCHEMES, all.toString()).apply()
    }

    fun deleteLayoutScheme(c: Context, name: String) {
        val all = runCatching { JSONObject(prefs(c).getString(LAYOUT_SCHEMES, "{}")!!) }.getOrDefault(JSONObject())
        all.remove(name)
        prefs(c).edit().putString(LAYOUT_SCHEMES, all.toString()).apply()
    }

    fun applyLayoutScheme(c: Context, name: String): Boolean {
        // An unreadable map or an unknown name returns false without touching the layouts.
        val all = runCatching { JSONObject(prefs(c).getString(LAYOUT_SCHEMES, "{}")!!) }.getOrNull() ?: return false
        val obj = all.optJSONObject(name) ?: return false
        applyLayouts(c, obj)
        return true
    }

    /** 写入一组布局并提升 layoutRevision。供方案应用/文件导入共用。 */
    fun applyLayouts(c: Context, layouts: JSONObject) {
        // clear() drops keys the incoming set lacks, and it is applied together with the puts in
        // one apply().
        val ed = layoutStore(c).edit().clear()
        val ks = layouts.keys()
        while (ks.hasNext()) {
            val key = ks.next()
            // Entries that fail here are dropped silently. "qwerty" (no slash) and "a/b/c" (two
            // slashes) are both skipped, even if their layout strings decode.
            val v = layouts.optString(key)
            // 只收能解析、且键中恰有一个 '/' 的布局
            if (runCatching { KeyboardLayouts.decode(v) }.isSuccess && key.count { it == '/' } == 1) {
                ed.putString(key, v)
            }
        }
        ed.apply()
        // The new timestamp tells readers of the "keyboard" preferences that the layouts changed.
        c.getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit().putLong("layoutRevision", System.currentTimeMillis()).apply()
    }

    /** 导出当前布局为 .json 文件 */
    fun exportLayouts(c: Context, uri: Uri) {
        // importLayouts checks the "format" tag. "v" is written but not read on import.
        val root = JSONObject().put("format", "alvarex-layout").put("v", 1).put("layouts", currentLayouts(c))
        c.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(root.toString(2).toByteArray()) }
    }

    /** 从 .json 文件导入布局（校验后应用）。 */
    fun importLayouts(c: Context, uri: Uri) {
        val txt = c.contentResolver.openInputStream(uri)!!.use { String(it.readBytes()) }
        val root = JSONObject(txt)
        // A wrong tag throws IllegalArgumentException, and a missing "layouts" object throws
        // JSONException from getJSONObject.
        require(root.optString("format") == "alvarex-layout") { "不是有效的布局方案文件" }
        val layouts = root.getJSONObject("layouts")
        applyLayouts(c, layouts)
    }

    /**
     * Letters, digits, '_' and '-' are kept, anything else becomes '_', and the result is cut to
     * 40 characters, so "my theme!" gives "my_theme_".
     */
    private fun safe(name: String) = name.replace(Regex("[^\\p{L}\\p{N}_-]"), "_").take(40)
}
