package com.alvarex.ime

import android.Manifest
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.inputmethodservice.InputMethodService
import android.media.AudioManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import java.io.File

class AlvarexInputMethodService : InputMethodService() {
    private lateinit var prefs: KeyboardPreferences
    private lateinit var clipboardSync: ClipboardSync

    private var chinese = true
    private var composing = ""
    private val candidates = CandidateCache()
    private var displayAnnotations: Map<String, String> = emptyMap()
    private var keyboard: KeyboardView? = null
    private var floating: FloatingCandidates? = null
    private var clipboardCandidate: String? = null
    private var capsLocked = false

    private var epoch = 0L
    private var ascii = false
    private var secure = false
    private var uppercase = false

    private fun candidateLabels(): List<String> {
        val labels = candidates.entries.map { entry ->
            displayAnnotations[entry.text]?.let { "${entry.text}  $it" } ?: entry.text
        }.toMutableList()
        // Supplemental candidates go right after the first regular candidate, if there is one.
        labels.addAll(if (labels.isNotEmpty()) 1 else 0, supplementalCandidates().map { it.label })
        return labels
    }

    private fun showCandidates(appending: Boolean = false) {
        // This is cleared on every refresh so a stale preview can't be pasted. Only the idle
        // clipboard path sets it again.
        clipboardCandidate = null
        if (secure || keyboard?.isContentPanelOpen == true) {
            floating?.dismiss()
            return
        }
        if (candidates.entries.isEmpty() && composing.isEmpty()) {
            showIdleClipboard()
            return
        }
        val floating = floating ?: return
        floating.show(
            if (prefs.inlinePreedit) "" else displayPreedit(composing),
            candidateLabels(),
            candidates.hasMore,
            appending
        )
    }

    private fun clipboardText(): String? {
        if (!prefs.clipboardEnabled || secure || ascii) return null
        val clip = getSystemService(ClipboardManager::class.java).primaryClip ?: return null
        // Clips flagged as sensitive are never previewed. Text is capped at 2,000 characters, and
        // blank text counts as no clip.
        if (clip.description.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true || clip.itemCount == 0) return null
        return clip.getItemAt(0).text?.toString()?.take(2_000)?.takeUnless { it.isBlank() }
    }

    private fun showIdleClipboard() {
        val rawClipboard = if (prefs.clipboardPreview && !handwritingActive() && keyboard?.isContentPanelOpen != true) {
            clipboardText()
        } else {
            null
        }
        val preview = rawClipboard?.let { text ->
            if (prefs.clipboardExtract) EditingRules.keyContents(text).firstOrNull() ?: text else text
        }
        clipboardCandidate = preview
        // Newlines are flattened and the text is cut to 48 characters to keep the label on one
        // line.
        val labels = preview?.let { listOf("粘贴 ${it.replace('\n', ' ').take(48)}") }
        val floating = floating
        if (labels == null) floating?.dismiss()
        else floating?.show("", labels, false)
    }

    private fun pasteText(text: String, onCommit: (() -> Unit)? = null) {
        if (!prefs.clipboardEnabled || secure || ascii) return
        typeText(text, true) {
            onCommit?.invoke()
            if (prefs.pasteReturn) keyboard?.resetPage()
            if (prefs.pasteSend) performSendIfAvailable()
        }
    }

    private fun performSendIfAvailable() {
        val info = currentInputEditorInfo ?: return
        val action = info.imeOptions and EditorInfo.IME_MASK_ACTION
        // Send is only triggered when the editor's own action is SEND and it is not suppressed, so
        // other editors never get an unexpected action.
        if (action != EditorInfo.IME_ACTION_SEND || (info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) return
        currentInputConnection?.performEditorAction(EditorInfo.IME_ACTION_SEND)
    }

    private fun updateKeyboard(force: Boolean = false) {
        val keyboard = keyboard ?: return
        val info = currentInputEditorInfo
        val action = when (info?.imeOptions?.and(EditorInfo.IME_MASK_ACTION)) {
            EditorInfo.IME_ACTION_GO -> "前往"
            EditorInfo.IME_ACTION_SEARCH -> "搜索"
            EditorInfo.IME_ACTION_SEND -> "发送"
            EditorInfo.IME_ACTION_NEXT -> "下一项"
            EditorInfo.IME_ACTION_DONE -> "完成"
            else -> "换行"
        }
        // Shortcuts are disabled when the editor asks for no personalized learning.
        val shortcutsAllowed = !secure && !ascii &&
            ((currentInputEditorInfo?.imeOptions ?: 0) and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) == 0
        // This is computed before the assignments below so it compares against the keyboard's
        // previous state. Only these fields trigger a rebuild; the rest just relayout.
        val changed = keyboard.shortcutsAllowed != shortcutsAllowed ||
            keyboard.chinese != (chinese && !ascii) ||
            keyboard.uppercase != uppercase ||
            keyboard.capsLocked != capsLocked ||
            keyboard.secure != secure ||
            keyboard.enterLabel != action
        keyboard.chinese = chinese && !ascii
        keyboard.uppercase = uppercase
        keyboard.capsLocked = capsLocked
        keyboard.secure = secure
        keyboard.enterLabel = action
        // With no editor info this falls back to the non-numeric layout.
        keyboard.numericEditor = currentInputEditorInfo?.inputType?.and(InputType.TYPE_MASK_CLASS)?.let {
            it == InputType.TYPE_CLASS_NUMBER || it == InputType.TYPE_CLASS_PHONE || it == InputType.TYPE_CLASS_DATETIME
        } ?: false
        keyboard.shortcutsAllowed = shortcutsAllowed
        // With no editor info the comparison is null == 0, which is false, so emoji history is not
        // recorded.
        keyboard.recordEmojiHistory = !secure &&
            currentInputEditorInfo?.imeOptions?.and(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) == 0
        keyboard.requestLayout()
        keyboard.compositionActive = !secure && composing.isNotEmpty()
        if (changed || force) keyboard.rebuild()
    }

    private fun performEnter() {
        val info = currentInputEditorInfo ?: return
        val action = info.imeOptions and EditorInfo.IME_MASK_ACTION
        // A newline is typed when the editor suppresses its enter action or declares none.
        // Otherwise the declared action runs.
        if ((info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0 ||
            action in listOf(EditorInfo.IME_ACTION_NONE, EditorInfo.IME_ACTION_UNSPECIFIED)
        ) {
            currentInputConnection?.commitText("\n", 1)
        } else {
            currentInputConnection?.performEditorAction(action)
        }
    }

    private fun feedback() {
        if (prefs.sound) {
            val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audio.playSoundEffect(AudioManager.FX_KEY_CLICK, prefs.volume)
        }
        if (prefs.haptics && prefs.intensity > 0f) {
            val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            if (vibrator.hasVibrator()) {
                // Intensity is scaled to the 1..255 amplitude range that createOneShot accepts, so
                // 0.5 gives 127. The floor of 1 keeps a very small positive intensity from
                // rounding to 0.
                val amplitude = (prefs.intensity * 255).toInt().coerceIn(1, 255)
                val duration = 12L
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude))
            }
        }
    }

    /**
     * Each phrase line is split at its first tab and the part after it is the value. Lines without
     * a tab, or with a blank value, are dropped, and literal \n sequences become real newlines.
     * Duplicates are removed before the limit, so the limit counts distinct phrases.
     */
    private fun phraseValues(limit: Int): List<String> =
        UserDataBackup(File(filesDir, "UserData")).phrases()
            .mapNotNull { it.substringAfter('\t', "").takeIf(String::isNotBlank)?.replace("\\n", "\n") }
            .distinct()
            .take(limit)

    private fun pastePhrase(phrase: String) {
        if (secure || ascii || clipboardSync.privateEditor) return
        if (!prefs.phrases) return
        typeText(
            phrase,
            true,
            if (prefs.phraseSend) ::performSendIfAvailable else null
        )
    }

    private fun showPhrases() = showContentPanel(KeyboardView.ContentTab.Phrases)

    private fun startVoice() {
        if (secure || ascii || !isInputViewShown) return
        if (!prefs.voiceInput) return
        if (voice.active) {
            voice.stop()
            return
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "请先在输入偏好中授权麦克风", Toast.LENGTH_SHORT).show()
            openSettings("Input")
            return
        }
        // The epoch is captured so a voice result that arrives after the editor has changed is
        // dropped; the other checks are repeated in the callback because they can change while the
        // panel is open.
        val sessionEpoch = epoch
        val anchor = keyboard ?: return
        voice.openPanel(anchor, if (chinese) "zh-CN" else "en-US") { text ->
            if (sessionEpoch != epoch || !isInputViewShown || secure || ascii || !prefs.voiceInput) return@openPanel
            typeText(text, true)
        }
    }

    private fun showContentPanel(tab: KeyboardView.ContentTab) {
        if (secure || ascii || clipboardSync.privateEditor) return
        floating?.dismiss()
        keyboard?.showContentPanel(tab) {
            when (it) {
                KeyboardView.ContentTab.Clipboard -> clipboardChoices()
                KeyboardView.ContentTab.Phrases -> phraseChoices()
            }
        }
    }

    private fun phraseChoices(): List<KeyboardView.MenuChoice> =
        if (!prefs.phrases) listOf(
            KeyboardView.MenuChoice("常用语已关闭 · 前往设置") { openSettings("Phrases") }
        )
        else phraseValues(24).map { phrase -> KeyboardView.MenuChoice(phrase) { pastePhrase(phrase) } }.ifEmpty {
            listOf(KeyboardView.MenuChoice("暂无常用语 · 去添加") { openSettings("Phrases") })
        }

    private fun schemeChoices(): List<KeyboardView.MenuChoice> = buildList {
        add(KeyboardView.MenuChoice("全拼 / 双拼") { changeMode("pinyin") })
        add(KeyboardView.MenuChoice("拼音九宫格") { changeMode("nineKey") })
        add(KeyboardView.MenuChoice("笔画") { changeMode("stroke") })
        add(KeyboardView.MenuChoice("五笔") { changeMode("wubi") })
        // Handwriting is not offered in secure or ASCII editors.
        if (!secure && !ascii) add(KeyboardView.MenuChoice("手写") { changeMode("handwriting") })
    }

    private fun showMenu() {
        val keyboard = keyboard ?: return
        keyboard.showQuickMenu(::schemeChoices)
    }
}
