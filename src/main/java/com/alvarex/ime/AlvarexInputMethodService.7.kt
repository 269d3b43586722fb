package com.alvarex.ime

import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.view.inputmethod.InputMethodManager
import java.io.File
import java.util.concurrent.Executors

class AlvarexInputMethodService : InputMethodService() {
    private lateinit var prefs: KeyboardPreferences
    private var keyboard: KeyboardView? = null
    private lateinit var clipboardSync: ClipboardSync
    private var engine: NativeEngine? = null
    private val worker = Executors.newSingleThreadExecutor()
    private var chinese = true
    private var ascii = false
    private var secure = false

    private fun getFullWidth() = prefs.store.getBoolean("fullWidth", false)
    fun quickCards(): List<QuickCard> = buildList {
        // In secure or ASCII input, only the keyboard picker and the settings cards are offered.
        if (!secure && !ascii) {
            val traditional = prefs.traditional
            // The tap reads the current value rather than the snapshot used for the card's state.
            add(QuickCard("繁体输入", R.drawable.ic_quick_script, traditional) { setTraditional(!prefs.traditional) })
            val handLabel = when (prefs.handLayout) { 1 -> "单手 · 左"; 2 -> "单手 · 右"; else -> "单手模式" }
            // Cycles 0 → 1 → 2 → 0. Relayout makes the new hand position take effect.
            add(QuickCard(handLabel, R.drawable.ic_quick_onehand, prefs.handLayout != 0) { prefs.handLayout = (prefs.handLayout + 1) % 3; keyboard?.requestLayout() })
            // Private editors never get clipboard or phrase cards.
            if (!clipboardSync.privateEditor) {
                if (prefs.clipboardEnabled) add(QuickCard("剪贴板", R.drawable.ic_menu_clipboard) { showClipboard() })
                if (prefs.phrases) add(QuickCard("常用语", R.drawable.ic_app_words) { showPhrases() })
            }
            add(QuickCard("部件查字", R.drawable.ic_app_components, prefs.componentLookup) { prefs.componentLookup = !prefs.componentLookup })
            if (prefs.voiceInput) {
                val listening = getVoice().active
                val label = if (listening) "结束听写" else "语音输入"
                add(QuickCard(label, R.drawable.ic_menu_mic) { keyboard?.resetPage(); startVoice() })
            }
            add(QuickCard("全角", R.drawable.ic_quick_fullwidth, getFullWidth()) { prefs.store.edit().putBoolean("fullWidth", !getFullWidth()).apply() })
            add(QuickCard("键盘布局", R.drawable.ic_quick_layout) { keyboard?.showChoices("键盘布局", layoutChoices()) })
            add(QuickCard("外观主题", R.drawable.ic_app_look) { openSettings("Look") })
            add(QuickCard("手势定制", R.drawable.ic_app_gesture) { openSettings("Gestures") })
        }
        add(QuickCard("切换键盘", R.drawable.ic_menu_globe) { getSystemService(InputMethodManager::class.java).showInputMethodPicker() })
        add(QuickCard("输入偏好", R.drawable.ic_app_input) { openSettings("Input") })
        add(QuickCard("按键与触感", R.drawable.ic_app_keys) { openSettings("Keys") })
        add(QuickCard("全部设置", R.drawable.ic_quick_settings) { openSettings("Home") })
    }
    // Stores the setting, then writes it into the engine's config.ini in the background and reloads it.
    private fun setTraditional(value: Boolean) {
        prefs.traditional = value
        val configFile = File(filesDir, "UserData/config.ini")
        // The single-thread worker applies rapid toggles in the order they were made. The
        // preference itself is already set on the caller's thread.
        worker.execute {
            try {
                configFile.parentFile?.mkdirs()
                // A missing file starts with just the "[input]" header, so the new key lands
                // inside that section.
                val lines = if (configFile.exists()) configFile.readLines().toMutableList() else mutableListOf("[input]")
                val index = lines.indexOfFirst { it.trim().startsWith("traditional=") }
                if (index >= 0) lines[index] = "traditional=$value"
                else lines.add(lines.indexOfFirst { it.trim() == "[input]" }.let { if (it >= 0) it + 1 else 0 }.coerceAtLeast(0), "traditional=$value")
                UserDataBackup.writeAtomic(configFile, lines.joinToString("\n") + "\n")
                // If no engine is attached, the file is still updated but nothing is reloaded.
                engine?.step(9, text = configFile.path)
            } catch (e: Throwable) {
                // Failures while updating the config are ignored.
            }
        }
    }

    private fun languageChoices(): List<KeyboardView.MenuChoice> = buildList {
        if (!secure && !ascii) {
            add(KeyboardView.MenuChoice("${if (chinese && !prefs.traditional) "✓ " else ""}简体中文") { chooseLanguage(true, false) })
            add(KeyboardView.MenuChoice("${if (chinese && prefs.traditional) "✓ " else ""}繁體中文") { chooseLanguage(true, true) })
        }
        add(KeyboardView.MenuChoice("${if (!chinese || ascii) "✓ " else ""}English") { chooseLanguage(false, prefs.traditional) })
        if (!secure && !ascii) addAll(schemeChoices())
    }
    private fun chooseLanguage(toChinese: Boolean, traditional: Boolean) {
        // The config is rewritten only when the script actually changes.
        if (traditional != prefs.traditional) setTraditional(traditional)
        // ASCII mode counts as English. LANG fires only when the requested language differs from
        // the current one, and never while ASCII is on.
        if (toChinese != (chinese && !ascii) && !ascii) action("LANG")
    }
    private fun layoutChoices(): List<KeyboardView.MenuChoice> = buildList {
        val simple = prefs.store.getString("layoutStyle", "default") == "simple"
        add(KeyboardView.MenuChoice("${if (prefs.mode == "pinyin" && !simple) "✓ " else ""}26 键 · 默认") { prefs.store.edit().putString("layoutStyle", "default").apply(); changeMode("pinyin") })
        add(KeyboardView.MenuChoice("${if (prefs.mode == "pinyin" && simple) "✓ " else ""}26 键 · 简洁") { prefs.store.edit().putString("layoutStyle", "simple").apply(); changeMode("pinyin") })
        add(KeyboardView.MenuChoice("${if (prefs.mode == "nineKey") "✓ " else ""}拼音九宫格") { changeMode("nineKey") })
        add(KeyboardView.MenuChoice("${if (prefs.mode == "stroke") "✓ " else ""}笔画") { changeMode("stroke") })
        add(KeyboardView.MenuChoice("${if (prefs.mode == "wubi") "✓ " else ""}五笔") { changeMode("wubi") })
        if (!secure && !ascii) add(KeyboardView.MenuChoice("${if (prefs.mode == "handwriting") "✓ " else ""}手写") { changeMode("handwriting") })
    }
    /**
     * A service context needs NEW_TASK to start an activity. CLEAR_TOP with SINGLE_TOP reuses an
     * open settings screen.
     */
    private fun openSettings(page: String) = startActivity(Intent(this, MainActivity::class.java).putExtra("com.alvarex.ime.PAGE", page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))

}
