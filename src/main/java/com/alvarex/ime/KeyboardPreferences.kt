package com.alvarex.ime

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources

/** Persisted, user-facing keyboard settings (simple SharedPreferences wrapper). */
class KeyboardPreferences(context: Context) {
    /**
     * Every accessor reads and writes through this single private file named "keyboard", so
     * renaming it makes all settings read as their defaults.
     */
    val store: SharedPreferences = context.getSharedPreferences("keyboard", Context.MODE_PRIVATE)

    /**
     * Both reads and writes go through LetterLayout.validated, including the null read when the
     * key is absent.
     */
    var letterLayout: String
        get() = LetterLayout.validated(store.getString("letterLayout", null))
        set(value) {
            // The validated value is stored, not the raw argument.
            store.edit().putString("letterLayout", LetterLayout.validated(value)).apply()
        }

    /**
     * Stored as a string. Anything but "floating", including a missing key, reads as docked.
     */
    var candidateDocked: Boolean
        get() = store.getString("candidateDock", "docked") != "floating"
        set(value) {
            store.edit().putString("candidateDock", if (value) "docked" else "floating").apply()
        }

    var startChinese: Boolean
        get() = bool("startChinese", true)
        set(value) = set("startChinese", value)

    var voiceInput: Boolean
        get() = bool("voiceInput", false)
        set(value) = set("voiceInput", value)

    var glideTyping: Boolean
        get() = bool("glideTyping", false)
        set(value) = set("glideTyping", value)

    /**
     * Clamped on read as well as on write, so an out-of-range stored value still reads inside
     * 0..2. For example, 5 reads as 2 and -1 reads as 0.
     */
    var handLayout: Int
        get() = store.getInt("handLayout", 0).coerceIn(0, 2)
        set(value) {
            // Clamped before storing, so a caller passing 3 stores 2.
            store.edit().putInt("handLayout", value.coerceIn(0, 2)).apply()
        }

    /** Active input mode: "pinyin", "nineKey", "stroke", "wubi", "handwriting". */
    var mode: String
        get() = store.getString("mode", "pinyin")
            .takeIf { it in listOf("pinyin", "nineKey", "stroke", "wubi", "handwriting") } ?: "pinyin"
        set(value) { store.edit().putString("mode", value).apply() }

    /** Compact 3x4 numeric row (legacy toggle); superseded by [numberStyle] but kept in sync. */
    var numberGrid: Boolean
        get() = bool("numberGrid", false)
        set(value) = set("numberGrid", value)

    /** Number-row style: "row" or "grid"; a stored "full" reads as "grid". */
    var numberStyle: String
        get() = when (store.getString("numberStyle", null)) {
            "row" -> "row"; "grid", "full" -> "grid"
            else -> if (store.contains("numberGrid") && !store.getBoolean("numberGrid", false)) "row" else "grid"
        }
        set(value) {
            // Any value other than "row" is treated as grid.
            val row = value == "row"
            // Grid is stored as "full", which the getter reads back as "grid". numberGrid is
            // written as the inverse of row so both keys stay consistent.
            store.edit().putString("numberStyle", if (row) "row" else "full").putBoolean("numberGrid", !row).apply()
        }

    /** Number of quick emoji shown (3..10, default 5). */
    var emojiQuickCount: Int
        get() = store.getInt("emojiQuickCount", 5).coerceIn(3, 10)
        set(value) { store.edit().putInt("emojiQuickCount", value.coerceIn(3, 10)).apply() }

    /** Show the emoji picker and emoji candidates. */
    var emoji: Boolean
        get() = bool("emoji", true)
        set(value) = set("emoji", value)

    /** Resolve the app theme from the preference; any other value follows the OS. */
    fun isDark(resources: Resources): Boolean = when (keyboardTheme) {
        "dark" -> true
        "light" -> false
        else -> (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
    }

    /** Enable flick/swipe on keys. Default off. */
    var flick: Boolean
        get() = bool("flick", false)
        set(value) = set("flick", value)

    /** Show the enlarged preview bubble above a pressed key. */
    var bubbles: Boolean
        get() = bool("bubbles", true)
        set(value) = set("bubbles", value)

    /** Position of the key preview bubble relative to the pressed key (0..2). */
    var bubblePosition: Int
        get() = store.getInt("bubblePosition", 0).coerceIn(0, 2)
        set(value) { store.edit().putInt("bubblePosition", value.coerceIn(0, 2)).apply() }

    /** Key preview bubble duration (60–400 ms). */
    var bubbleDuration: Float
        get() = number("bubbleDuration", 140f, 60f, 400f)
        set(value) { writeNumber("bubbleDuration", value, 60f, 400f) }

    /** Auto-capitalise the first letter of a sentence. Default on. */
    var autoCaps: Boolean
        get() = bool("autoCaps", true)
        set(value) = set("autoCaps", value)

    /** Draw the composing pinyin inline on the first candidate. Default on. */
    var inlinePreedit: Boolean
        get() = bool("inlinePreedit", true)
        set(value) = set("inlinePreedit", value)

    /** Sound feedback on key press. Default off. */
    var sound: Boolean
        get() = bool("sound", false)
        set(value) = set("sound", value)

    /** Haptic (vibration) feedback on key press. Default off. */
    var haptics: Boolean
        get() = bool("haptics", false)
        set(value) = set("haptics", value)

    /** Learn from committed text to rank candidates. Default on. */
    var learn: Boolean
        get() = bool("learn", true)
        set(value) = set("learn", value)

    /** Read preceding text via InputConnection for gating/caps/symbols. Default on. */
    var documentContext: Boolean
        get() = bool("documentContext", true)
        set(value) = set("documentContext", value)

    /** Smart candidate ranking. Default on. */
    var smartRank: Boolean
        get() = bool("smartRank", true)
        set(value) = set("smartRank", value)

    /** English word completion while typing Latin letters. Default on. */
    var englishCompletion: Boolean
        get() = bool("englishCompletion", true)
        set(value) {
            // One editor carries both writes, so the seeded englishWords and the new
            // englishCompletion are applied together.
            val editor = store.edit()
            // Seed englishWords from the current value before it changes, so it keeps its state.
            if (!store.contains("englishWords")) {
                // The getter still returns the old value here because this editor has not been
                // applied yet. Without this seed, englishWords would keep following
                // englishCompletion and flip with it.
                editor.putBoolean("englishWords", englishCompletion)
            }
            editor.putBoolean("englishCompletion", value).apply()
        }

    /** English word suggestions; defaults to [englishCompletion] until set. */
    var englishWords: Boolean
        get() = bool("englishWords", englishCompletion)
        set(value) = set("englishWords", value)

    /** Date/time candidates. Default on. */
    var dateTime: Boolean
        get() = bool("dateTime", true)
        set(value) = set("dateTime", value)

    /** Number conversion candidates. Default on. */
    var numberMode: Boolean
        get() = bool("numberMode", true)
        set(value) = set("numberMode", value)

    /** Unicode input mode. Default on. */
    var unicodeMode: Boolean
        get() = bool("unicodeMode", true)
        set(value) = set("unicodeMode", value)

    /** Preview predicted next words after a commit. Default off. */
    var predictNext: Boolean
        get() = bool("predictNext", false)
        set(value) = set("predictNext", value)

    /** Pinyin typo correction. Default off. */
    var pinyinCorrection: Boolean
        get() = bool("pinyinCorrection", false)
        set(value) = set("pinyinCorrection", value)

    /** Include an English candidate in the Chinese candidate bar. Default off. */
    var pinyinEnglish: Boolean
        get() = bool("pinyinEnglish", false)
        set(value) = set("pinyinEnglish", value)

    /** Include the symbols for a pinyin preedit as candidates. Default off. */
    var pinyinSymbols: Boolean
        get() = bool("pinyinSymbols", false)
        set(value) = set("pinyinSymbols", value)

    /** Show emoji in the Chinese candidate bar. Default on. */
    var emojiCandidates: Boolean
        get() = bool("emojiCandidates", true)
        set(value) = set("emojiCandidates", value)

    /** Offer multi-syllable phrases in the candidate bar. Default on. */
    var phrases: Boolean
        get() = bool("phrases", true)
        set(value) = set("phrases", value)

    /** Show Traditional Chinese variants in the candidate bar. Default off. */
    var traditional: Boolean
        get() = bool("traditional", false)
        set(value) = set("traditional", value)

    /** Map comma/period to ，/。 in Chinese context. Default on. */
    var chinesePunctuation: Boolean
        get() = bool("chinesePunctuation", true)
        set(value) = set("chinesePunctuation", value)

    /** Fuzzy-pinyin equivalence groups. Default off. */
    fun fuzzy(key: String): Boolean = bool("fuzzy_$key", false)
    /**
     * While fuzzyEnabled has never been stored, turning any group on here also makes fuzzyEnabled
     * read true through the legacy scan.
     */
    fun setFuzzy(key: String, value: Boolean) = set("fuzzy_$key", value)

    /** Master fuzzy switch; when false, the fuzzy groups stay persisted but do not apply. */
    var fuzzyEnabled: Boolean
        get() {
            // Once fuzzyEnabled has been written, its stored value wins and the legacy scan below
            // never runs.
            if (store.contains("fuzzyEnabled")) return bool("fuzzyEnabled", false)
            // Legacy migration: if any fuzzy_... flag is true, treat fuzzy as enabled.
            // The migrated result is not written back, so each read rescans every entry until
            // fuzzyEnabled is set explicitly.
            return store.all.any { (k, v) -> k.startsWith("fuzzy_") && v == true }
        }
        set(value) = set("fuzzyEnabled", value)

    /** A fuzzy group applies only when the master switch and the group are both on. */
    fun fuzzyActive(key: String): Boolean = fuzzyEnabled && fuzzy(key)

    /**
     * 拼音间接部件检索 (合体汉字查询子码): typing a component's pinyin ("shuo") in pinyin mode also
     * offers the deterministic characters that contain that component (说). Default on.
     */
    var componentLookup: Boolean
        get() = bool("componentLookup", true)
        set(value) = set("componentLookup", value)

    /** Space/Return confirm the first candidate when inline preedit is on. Default on. */
    var spaceSelect: Boolean
        get() = bool("spaceSelect", true)
        set(value) = set("spaceSelect", value)

    /** Insert paired symbols (brackets, quotes). Default off. */
    var pairedSymbols: Boolean
        get() = bool("pairedSymbols", false)
        set(value) = set("pairedSymbols", value)

    /** Space-key prediction. Default off. */
    var spacePrediction: Boolean
        get() = bool("spacePrediction", false)
        set(value) = set("spacePrediction", value)

    /** Double-tap space inserts ". ". Default off. */
    var doubleSpacePeriod: Boolean
        get() = bool("doubleSpacePeriod", false)
        set(value) = set("doubleSpacePeriod", value)

    /** Swipe on the composing strip clears it. Default off. */
    var swipeClear: Boolean
        get() = bool("swipeClear", false)
        set(value) = set("swipeClear", value)

    /** Swipe to move the cursor. Default on. */
    var cursorSwipe: Boolean
        get() = bool("cursorSwipe", true)
        set(value) = set("cursorSwipe", value)

    /** Remember the manually-selected language across restarts. Default off. */
    var rememberLanguage: Boolean
        get() = bool("rememberLanguage", false)
        set(value) = set("rememberLanguage", value)

    /** Single-tap shift locks caps. Default off. */
    var capsSingleTap: Boolean
        get() = bool("capsSingleTap", false)
        set(value) = set("capsSingleTap", value)

    /** English key labels uppercase regardless of shift. Default off. */
    var uppercaseLabels: Boolean
        get() = bool("uppercaseLabels", false)
        set(value) = set("uppercaseLabels", value)

    /** Clipboard support. Default on. */
    var clipboardEnabled: Boolean
        get() = bool("clipboardEnabled", true)
        set(value) = set("clipboardEnabled", value)

    /** Clipboard preview. Default off. */
    var clipboardPreview: Boolean
        get() = bool("clipboardPreview", false)
        set(value) = set("clipboardPreview", value)

    /** Paste chip extracts a part of the clipboard text. Default off. */
    var clipboardExtract: Boolean
        get() = bool("clipboardExtract", false)
        set(value) = set("clipboardExtract", value)

    /** Long-press paste also fires an Enter. Default off. */
    var pasteReturn: Boolean
        get() = bool("pasteReturn", false)
        set(value) = set("pasteReturn", value)

    /** Long-press paste also fires "send" for chat fields. Default off. */
    var pasteSend: Boolean
        get() = bool("pasteSend", false)
        set(value) = set("pasteSend", value)

    /** Newly-written handwriting strokes fade out. Default off. */
    var handwritingFade: Boolean
        get() = bool("handwritingFade", false)
        set(value) = set("handwritingFade", value)

    /** Syllable segmentation. Default on. */
    var segmentation: Boolean
        get() = bool("segmentation", true)
        set(value) = set("segmentation", value)

    var doubleMapping: Boolean
        get() = bool("doubleMapping", false)
        set(value) = set("doubleMapping", value)

    /** Run the pinyin decoder and the 五笔 table together. Default off. */
    var wubiMixed: Boolean
        get() = bool("wubiMixed", false)
        set(value) = set("wubiMixed", value)

    /** 五笔用户词典: commit first-seen code+word pairs into a user table. Default on. */
    var wubiUser: Boolean
        get() = bool("wubiUser", true)
        set(value) = set("wubiUser", value)

    /** 形码助记: show split + radical hints beside 五笔 candidates. Default off. */
    var wubiHints: Boolean
        get() = bool("wubiHints", false)
        set(value) = set("wubiHints", value)

    /** 五笔 reverse lookup. Default off. */
    var wubiReverse: Boolean
        get() = bool("wubiReverse", false)
        set(value) = set("wubiReverse", value)

    /** 五笔 unique-candidate handling. Default off. */
    var wubiUnique: Boolean
        get() = bool("wubiUnique", false)
        set(value) = set("wubiUnique", value)

    /** 五笔 fifth-code option. Default off. */
    var wubiFifth: Boolean
        get() = bool("wubiFifth", false)
        set(value) = set("wubiFifth", value)

    /** Wildcard candidates for unfinished 五笔 codes. Default off. */
    var wubiWildcard: Boolean
        get() = bool("wubiWildcard", false)
        set(value) = set("wubiWildcard", value)

    /** Committing a phrase also triggers the Enter action. Default off. */
    var phraseSend: Boolean
        get() = bool("phraseSend", false)
        set(value) = set("phraseSend", value)

    /** Autocorrect English: space commits the top correction. Default off. */
    var englishCorrection: Boolean
        get() = bool("englishCorrection", false)
        set(value) = set("englishCorrection", value)

    /** Auto-space after an English word from English keyboard. Default off. */
    var englishAutoSpace: Boolean
        get() = bool("englishAutoSpace", false)
        set(value) = set("englishAutoSpace", value)

    /** Glass keyboard theme: see-through keys over a background. Default off. */
    var glassKeyboard: Boolean
        get() = bool("glassKeyboard", false)
        set(value) = set("glassKeyboard", value)

    /** Space-key flick direction: true = up, false = down. Default on. */
    var spaceSwipeUp: Boolean
        get() = bool("spaceSwipeUp", true)
        set(value) = set("spaceSwipeUp", value)

    /** Space-key long-press pops the switch menu. Default on. */
    var spaceHoldMenu: Boolean
        get() = bool("spaceHoldMenu", true)
        set(value) = set("spaceHoldMenu", value)

    /** Keyboard colour scheme: "system" follows day/night, "dark"/"light" force a flavour. */
    var keyboardTheme: String
        get() = store.getString("keyboardTheme", "system") ?: "system"
        set(value) = store.edit().putString("keyboardTheme", value).apply()

    /** Handwriting ink colour (ARGB int); 0 = theme default. */
    var inkColor: Int
        get() = store.getInt("inkColor", 0)
        set(value) = store.edit().putInt("inkColor", value).apply()

    /** Handwriting ink stroke width (dp). */
    var inkWidth: Float
        get() = number("inkWidth", 3f, 1f, 8f)
        set(value) = writeNumber("inkWidth", value, 1f, 8f)

    /** Handwriting freeze delay after lifting the pen (ms). */
    var inkDelay: Float
        get() = number("inkDelay", 250f, 100f, 700f)
        set(value) = writeNumber("inkDelay", value, 100f, 700f)

    /** Candidate-bar text colour (ARGB int); 0 = theme default. */
    var candidateColor: Int
        get() = store.getInt("candidateColor", 0)
        set(value) = store.edit().putInt("candidateColor", value).apply()

    /**
     * The active 双拼 scheme, looked up by id. Falls back to the legacy
     * "shuangpin" int for schemes that have a native engine index.
     */
    val doubleScheme: DoublePinyinScheme?
        get() {
            // A stored id wins only if it matches an entry. An unknown or absent id falls through
            // to the legacy "shuangpin" int.
            store.getString("doubleScheme", null)?.let { id ->
                DoublePinyinScheme.entries
                    .firstOrNull { it.id == id }?.let { return it }
            }
            // Migrate the legacy int for schemes that still have a native index.
            return DoublePinyinScheme.entries
                .firstOrNull { it.nativeIndex != null && it.nativeIndex == store.getInt("shuangpin", -1) }
        }

    /** Stores the id only for schemes without a native index; those with one sync the legacy "shuangpin" int. */
    fun selectDoubleScheme(scheme: DoublePinyinScheme?) {
        // Putting a null string removes the key. Schemes with a native index therefore keep no id
        // and are found through "shuangpin" alone. A null scheme writes -1, the same default the
        // getter reads with.
        store.edit()
            .putString("doubleScheme", scheme?.takeIf { it.nativeIndex == null }?.id)
            .putInt("shuangpin", scheme?.nativeIndex ?: -1).apply()
    }

    /** 9-Laba: decode double-pinyin keys through the 9-key phone tree. Default off. */
    var doubleNine: Boolean
        get() = bool("doubleNine", false)
        set(value) = set("doubleNine", value)

    /** 9-Laba is in force (pinyin mode + toggle + a scheme chosen). */
    val doubleNineActive: Boolean
        get() = mode == "pinyin" && doubleNine && doubleScheme != null

    /** 五笔 table: "wubi" (default) or "wubi98". */
    var wubiTable: String
        get() = if (store.getString("wubiTable", null) == "wubi98") "wubi98" else "wubi"
        set(value) = store.edit().putString("wubiTable", value).apply()

    /** 计算器: an expression candidate. Default on. */
    var calculator: Boolean
        get() = bool("calculator", true)
        set(value) = set("calculator", value)

    /** 九键符号 popup order, space-separated. */
    var nineSymbols: String
        get() = store.getString("nineSymbols",
            "， 。 ？ ！ 、 ： ； （ ） 《 》") ?: ""
        set(value) = store.edit().putString("nineSymbols", value).apply()

    /** A single always-on candidate font size. Default off. */
    var customCandidateFont: Boolean
        get() = bool("customCandidateFont", false)
        set(value) = set("customCandidateFont", value)

    /** On: candidate size follows [fontSize]; off: a fixed 19sp. Default on. */
    var adjustCandidateSize: Boolean
        get() = bool("adjustCandidateSize", true)
        set(value) = set("adjustCandidateSize", value)

    /** The candidate font size actually in force (sp). */
    val candidateSize: Float
        get() = if (adjustCandidateSize) fontSize else 19f

    /** Handwriting with pinyin. Default off. */
    var handwritingPinyin: Boolean
        get() = bool("handwritingPinyin", false)
        set(value) = set("handwritingPinyin", value)

    /** Drag on keys to move the cursor. Default off. */
    var keyCursorSwipe: Boolean
        get() = bool("keyCursorSwipe", false)
        set(value) = set("keyCursorSwipe", value)

    /** Candidate-bar / key label font size (sp). */
    var fontSize: Float
        get() = number("fontSize", 19f, 15f, 26f)
        set(value) = writeNumber("fontSize", value, 15f, 26f)

    /** Multiplier applied to the keyboard height (1.0 = default, 0.85–1.25). */
    var heightScale: Float
        get() = number("heightScale", 1.0f, 0.85f, 1.25f)
        set(value) = writeNumber("heightScale", value, 0.85f, 1.25f)

    /** Key-sound volume 0..1 (default 0.5). */
    var volume: Float
        get() = number("volume", 0.5f, 0f, 1f)
        set(value) = writeNumber("volume", value, 0f, 1f)

    /** Haptic intensity 0..1 (default 0.5). */
    var intensity: Float
        get() = number("intensity", 0.5f, 0f, 1f)
        set(value) = writeNumber("intensity", value, 0f, 1f)

    /** 完整=the full default layout; 极简=the stripped, icon-based simple layout. */
    var layoutStyle: String
        get() = store.getString("layoutStyle", "default").let { if (it == "simple") "simple" else "default" }
        set(value) = store.edit().putString("layoutStyle", if (value == "simple") "simple" else "default").apply()

    /** Layout preset for the 26-key keyboard; one of [PRESETS], default "alvarex". */
    var layoutPreset26: String
        get() = presetValue("layoutPreset26")
        set(value) = writePreset("layoutPreset26", value)

    /** Same, for the 9-key. Default "alvarex". */
    var layoutPresetNine: String
        get() = presetValue("layoutPresetNine")
        set(value) = writePreset("layoutPresetNine", value)

    /** The preset in force for [nine] (the 26-vs-9 toggle). */
    fun layoutPreset(nine: Boolean): String = if (nine) layoutPresetNine else layoutPreset26

    /**
     * A missing key or an id not in PRESETS reads as "alvarex".
     */
    private fun presetValue(k: String): String =
        store.getString(k, "alvarex").takeIf { it in PRESETS } ?: "alvarex"

    /**
     * An id outside PRESETS is stored as "alvarex", so an unknown preset can never be persisted.
     */
    private fun writePreset(k: String, v: String) {
        store.edit().putString(k, v.takeIf { it in PRESETS } ?: "alvarex").apply()
    }

    var onboardingDone: Boolean
        get() = bool("onboardingDone", false)
        set(value) = set("onboardingDone", value)

    /**
     * getBoolean throws ClassCastException if the key already holds another type, so a key name
     * must never be reused with a different type.
     */
    private fun bool(k: String, fallback: Boolean): Boolean = store.getBoolean(k, fallback)

    /**
     * Each call is its own asynchronous apply. Setters that must change two keys together build
     * one editor instead.
     */
    private fun set(k: String, v: Boolean) = store.edit().putBoolean(k, v).apply()

    /**
     * Shared reader for every ranged float setting.
     */
    private fun number(k: String, fallback: Float, lo: Float, hi: Float): Float {
        val v = store.getFloat(k, fallback)
        // A finite value is clamped, so a stored fontSize of 30 reads as 26. NaN or infinity
        // returns the fallback instead of a clamped bound.
        return if (v.isFinite()) v.coerceIn(lo, hi) else fallback
    }

    /**
     * A non-finite value is dropped without a write, so the previous stored value (or the default)
     * stays in force.
     */
    private fun writeNumber(k: String, value: Float, lo: Float, hi: Float) {
        if (value.isFinite()) store.edit().putFloat(k, value.coerceIn(lo, hi)).apply()
    }

    /**
     * PRESETS membership is the only check presetValue and writePreset make. Removing an id here
     * makes values already stored with it read as "alvarex".
     */
    companion object {
        /** Accepted layout preset ids. */
        val PRESETS = listOf(
            "alvarex", "baidu",
            "sogou", "xunfei",
        )

    }
}
