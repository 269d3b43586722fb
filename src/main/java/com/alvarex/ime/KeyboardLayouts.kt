/*
 * Serves key layouts per keyboard and page, preferring an unsaved draft from a DraftHost context,
 * then a JSON layout saved in the "layouts" preferences, then the built-in preset from
 * KeyboardPresets. Saved layouts are nested JSON arrays written by encode and read back by decode,
 * keyed as keyboard/page. Saving or clearing also stamps the current time into layoutRevision in
 * the "keyboard" preferences. The keyboard, preset and button-library lists are fixed tables.
 */
package com.alvarex.ime

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray

/** 布局注册表：键盘、页、预设模板、可拖入的按钮库，以及用户自定义存储。 */
object KeyboardLayouts {

    /** 所有可编辑的键盘。 */
    val keyboards: List<KeyboardDef> = listOf(
        KeyboardDef("qwerty.default", "26 键 · 默认", listOf("letters" to "字母", "numbers" to "数字", "symbols" to "符号")),
        KeyboardDef("qwerty.simple", "26 键 · 简洁", listOf("letters" to "字母", "numbers" to "数字", "symbols" to "符号")),
        KeyboardDef("nine", "九键", listOf("letters" to "拼音", "numbers" to "数字")),
        KeyboardDef("stroke", "笔画", listOf("letters" to "笔画")),
        KeyboardDef("english", "英文", listOf("letters" to "字母", "numbers" to "数字", "symbols" to "符号")),
    )

    /** 布局预设模板（四套）。 */
    val presets: List<LayoutPreset> = listOf(
        LayoutPreset("alvarex", "心宿"),
        LayoutPreset("baidu", "百度"),
        LayoutPreset("sogou", "搜狗"),
        LayoutPreset("xunfei", "讯飞"),
    )

    /** 可拖入键盘的按钮库。 */
    val buttonLibrary: List<Pair<String, String>> = listOf(
        "123" to "数字", "SYM" to "符号", "EMOJI" to "表情", "LANG" to "中/英",
        "SPACE" to "空格", "ENTER" to "回车", "DEL" to "删除", "SHIFT" to "大小写",
        "VOICE" to "语音",
        "，" to "，", "。" to "。",
        "？" to "？", "！" to "！",
        "@" to "@", "." to ".", "," to ",",
        "CLIP" to "剪贴板", "PHRASE" to "常用语",
        "CURSOR" to "光标", "MENU" to "菜单",
    )

    /** 某键盘的内置预设布局。 */
    fun builtIn(keyboard: String, page: String, preset: String): List<List<KeySlot>> =
        KeyboardPresets.rows(keyboard, page, preset)

    /** 实际在用的布局：有自定义保存用自定义，否则回退内置预设。 */
    fun current(context: Context, keyboard: String, page: String, preset: String): List<List<KeySlot>> =
        custom(context, keyboard, page) ?: builtIn(keyboard, page, preset)

    /**
     * 自定义来源：优先取宿主当前提供的「草稿」（未存盘），
     * 否则取该页保存的自定义布局；都没有返回 null。
     */
    fun custom(context: Context, keyboard: String, page: String): List<List<KeySlot>>? {
        // Only a context that implements DraftHost can supply a draft; any other context goes
        // straight to the stored layout.
        val draftHost = context as? DraftHost
        // A non-null draft wins even when a saved layout exists, so unsaved edits take precedence
        // over the saved copy.
        draftHost?.draftLayout(keyboard, page)?.let { return it }
        return stored(context, keyboard, page)
    }

    /** 已保存的自定义布局（不含草稿），没有或解析失败则 null。 */
    fun stored(context: Context, keyboard: String, page: String): List<List<KeySlot>>? =
        store(context).getString(key(keyboard, page), null)
            ?.let { runCatching { decode(it) }.getOrNull() }

    /** 保存为该页的自定义布局，并更新版本号。 */
    fun saveCustom(context: Context, keyboard: String, page: String, rows: List<List<KeySlot>>) {
        // apply() writes asynchronously, and the layout and the revision stamp go to two separate
        // preference files in two separate commits.
        store(context).edit().putString(key(keyboard, page), encode(rows)).apply()
        context.getSharedPreferences("keyboard", Context.MODE_PRIVATE)
            .edit().putLong("layoutRevision", System.currentTimeMillis()).apply()
    }

    /** 清除该页自定义，恢复该页原本的预设布局，并更新版本号。 */
    fun clearCustom(context: Context, keyboard: String, page: String) {
        // After removal, current() falls back to builtIn() for this page unless a draft is
        // present.
        store(context).edit().remove(key(keyboard, page)).apply()
        context.getSharedPreferences("keyboard", Context.MODE_PRIVATE)
            .edit().putLong("layoutRevision", System.currentTimeMillis()).apply()
    }

    /** 可提供草稿布局的宿主。 */
    interface DraftHost {
        fun draftLayout(keyboard: String, page: String): List<List<KeySlot>>?
    }

    fun encode(rows: List<List<KeySlot>>): String {
        val arr = JSONArray()
        for (row in rows) {
            val r = JSONArray()
            // Each slot becomes a two-element array of its token then its weight as a double, so a
            // row of Q and W at weight 1 becomes one array holding two such pairs.
            for (slot in row) r.put(JSONArray().put(slot.token).put(slot.weight.toDouble()))
            arr.put(r)
        }
        return arr.toString()
    }

    fun decode(json: String): List<List<KeySlot>> {
        val arr = JSONArray(json)
        return (0 until arr.length()).map { r ->
            val row = arr.getJSONArray(r)
            (0 until row.length()).map { c ->
                val cell = row.getJSONArray(c)
                // Malformed or short cells throw JSONException here, and stored() turns that into
                // null through runCatching.
                KeySlot(cell.getString(0), cell.getDouble(1).toFloat())
            }
        }
    }

    /**
     * Keys look like "nine/letters", giving one preference entry per keyboard page.
     */
    private fun key(keyboard: String, page: String) = "$keyboard/$page"

    private fun store(context: Context): SharedPreferences =
        context.getSharedPreferences("layouts", Context.MODE_PRIVATE)
}
