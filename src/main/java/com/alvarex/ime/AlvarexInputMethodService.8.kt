package com.alvarex.ime

import android.inputmethodservice.InputMethodService
import android.text.InputType

// This file is an excerpt of AlvarexInputMethodService. It holds the mode-switching,
// clipboard menu and paste handling, plus the small value types and key-code helpers.
// Members declared in other parts of the class and used here:
//   private fun snapshot(e: NativeEngine?): EngineState
//   private fun submit(operation: (NativeEngine?) -> Result)
//   private fun localMode(): Boolean
//   private fun resetHandwriting()
//   private fun commitLocal(): String
//   private fun clipboardText(): String
//   private fun pasteText(text: String, onCommit: (() -> Unit)? = null)
//   private fun showContentPanel(tab: KeyboardView.ContentTab)
//   private fun openSettings(page: String)
class AlvarexInputMethodService : InputMethodService() {
    private var keyboard: KeyboardView? = null
    private var floating: FloatingCandidates? = null
    private lateinit var prefs: KeyboardPreferences
    private lateinit var clipboardSync: ClipboardSync
    private var previousTypedMode = "pinyin"
    private var localCode = ""
    private var localLimit = 20
    private val candidates = CandidateCache()
    private val clipboardHistory = mutableListOf<String>()

    private fun changeMode(mode: String) {
        // Read before submit, because the after block changes prefs.mode.
        val local = localMode()
        val previousMode = prefs.mode
        resetHandwriting()
        floating?.dismiss()
        submit { engine ->
            val toCommit = if (local && localCode.isNotEmpty()) {
                commitLocal()
            } else {
                engine?.step(8)?.commit.orEmpty()
            }
            localCode = ""
            localLimit = 20
            val engineState = if (mode == "handwriting" && engine != null && !engine.step().chinese) {
                engine.step(3)
            } else {
                snapshot(engine)
            }
            // Composition and candidates are always cleared; handwriting always forces Chinese.
            val state = engineState.copy(
                commit = toCommit,
                composition = "",
                chinese = mode == "handwriting" || engineState.chinese,
                expanded = false,
                candidates = emptyList(),
            )
            Result(state, after = {
                if (mode == "handwriting" && previousMode != "handwriting") {
                    // Only recorded when entering handwriting from another mode, so switching
                    // handwriting to handwriting never overwrites the remembered typed mode.
                    previousTypedMode = previousMode
                }
                prefs.mode = mode
                candidates.replace(0, emptyList(), false)
                floating?.dismiss()
                keyboard?.resetPage()
            })
        }
    }

    private fun showClipboard() {
        showContentPanel(KeyboardView.ContentTab.Clipboard)
    }

    private fun clipboardChoices(): List<KeyboardView.MenuChoice> {
        if (!prefs.clipboardEnabled) {
            return listOf(KeyboardView.MenuChoice("剪贴板已关闭 · 前往设置", action = { openSettings("Clipboard") }))
        }
        // If reading the clipboard throws, there is no latest entry rather than an error.
        val latest = runCatching { clipboardText() }.getOrNull()
        // The latest clip goes first and duplicates are dropped, capped at 20: latest "a" with
        // history ["a", "b"] gives ["a", "b"].
        val recentLocal = (listOfNotNull(latest) + clipboardHistory).distinct().take(20)
        val synced = if (clipboardSync.enabled) clipboardSync.history.take(12) else emptyList()
        val choices = mutableListOf<KeyboardView.MenuChoice>()
        if (recentLocal.isEmpty() && synced.isEmpty()) {
            choices += KeyboardView.MenuChoice("剪贴板暂无文本 · 刷新", action = { showClipboard() })
        }
        recentLocal.forEach { text ->
            if (prefs.clipboardExtract) {
                EditingRules.keyContents(text).forEach { content ->
                    choices += KeyboardView.MenuChoice("粘贴 ${content.take(48)}", action = { pasteText(content) })
                }
            }
            // Tapping moves the text to the front of the history and keeps it at 20 entries or
            // fewer.
            choices += KeyboardView.MenuChoice(text.take(160), action = {
                clipboardHistory.remove(text)
                clipboardHistory.add(0, text)
                if (clipboardHistory.size > 20) clipboardHistory.removeAt(20)
                pasteText(text)
            })
        }
        if (!clipboardSync.privateEditor) {
            synced.forEach { item ->
                val text = item.event.text
                // Sync settings are checked again at tap time, since they may change while the
                // menu is open; the item is marked taken only once the paste commits.
                choices += KeyboardView.MenuChoice("来自其他设备 · ${text.replace('\n', ' ').take(40)}", action = {
                    if (clipboardSync.enabled && !clipboardSync.privateEditor) pasteText(text) { clipboardSync.markTaken(item) }
                })
            }
        }
        if (clipboardHistory.isNotEmpty()) choices += KeyboardView.MenuChoice("清空本次记录", action = { clipboardHistory.clear(); showClipboard() })
        return choices
    }

    /**
     * The keyboard never switches to fullscreen extract mode.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false

    /**
     * The input view is always shown, even when a hardware keyboard is present.
     */
    override fun onEvaluateInputViewShown(): Boolean = true

    private data class SupplementalCandidate(val text: String, val label: String = text)
    private data class Result(
        val state: EngineState,
        val after: (() -> Unit)? = null,
        val afterCommit: (() -> Unit)? = null,
    )

    companion object {
        /**
         * Variation values overlap between input classes, so each variation is checked only
         * together with its class.
         */
        fun isPassword(type: Int) = (type and InputType.TYPE_MASK_VARIATION).let { variation ->
            val cls = type and InputType.TYPE_MASK_CLASS
            cls == InputType.TYPE_CLASS_TEXT && variation in listOf(
                InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            ) || cls == InputType.TYPE_CLASS_NUMBER &&
                variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD
        }

        fun requiresAscii(type: Int) = (type and InputType.TYPE_MASK_CLASS).let { cls ->
            cls in listOf(
                InputType.TYPE_CLASS_NUMBER,
                InputType.TYPE_CLASS_PHONE,
                InputType.TYPE_CLASS_DATETIME,
            ) || cls == InputType.TYPE_CLASS_TEXT && (type and InputType.TYPE_MASK_VARIATION) in listOf(
                InputType.TYPE_TEXT_VARIATION_URI,
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
            )
        }

        // Windows virtual-key codes: letters and digits map to their ASCII codes,
        // punctuation to the VK_OEM_* values.
        fun virtualKey(c: Char): Int? = when {
            // The code check keeps out non-ASCII letters such as CJK characters; 'a' maps to 65,
            // the same as 'A'.
            c.isLetter() && c.code < 128 -> c.uppercaseChar().code
            // Digits map to their own codes, so '0' gives 48.
            c in '0'..'9' -> c.code
            else -> mapOf(
                ',' to 188,
                '.' to 190,
                '/' to 191,
                ';' to 186,
                '\'' to 222,
                '[' to 219,
                ']' to 221,
                '-' to 189,
                '=' to 187,
            )[c]
        }
    }
}
