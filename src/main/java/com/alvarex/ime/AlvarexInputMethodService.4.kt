package com.alvarex.ime

import android.inputmethodservice.InputMethodService
import android.os.SystemClock
import java.util.Locale

class AlvarexInputMethodService : InputMethodService() {

    private lateinit var prefs: KeyboardPreferences
    private var keyboard: KeyboardView? = null
    private var floating: FloatingCandidates? = null
    private var englishCorrection: EnglishCorrection? = null

    private var secure = false
    private var ascii = false
    private var chinese = true
    private var uppercase = false
    private var capsLocked = false
    private var previousTypedMode = "pinyin"
    private var localCode = ""
    private var localLimit = 20
    private val candidates = CandidateCache()
    private var composing = ""
    private var lastShift = 0L
    private var lastSpaceAt = 0L

    companion object {
        /**
         * Matches 3 to 24 letters ending at the cursor that are not part of a longer run of
         * letters.
         */
        private val ENGLISH_WORD = Regex("(?<![a-zA-Z])[a-zA-Z]{3,24}$")
    }

    // Engine step for typed text: multi-character text goes through an extension key when
    // one exists, single characters through their virtual key; everything else is committed as is.
    private fun typeTextStep(
        multiple: Boolean,
        literal: Boolean,
        local: Boolean,
        text: String,
        afterCommit: (() -> Unit)?,
        engine: NativeEngine?,
    ): Result {
        val extension = if (multiple && !literal && !local && engine != null) extensionKey(engine, text) else null
        val direct = literal || (multiple && extension == null)
        if (local && !direct) return typeLocal(text)
        if (local) {
            // Pending local code is committed ahead of the new text so it keeps its place.
            val pending = if (localCode.isNotEmpty()) commitLocal() else ""
            return Result(localState(pending + text), commitAction = afterCommit)
        }
        if (!direct && engine != null) {
            val keyCode = extension ?: virtualKey(text.first())
            if (keyCode == null) {
                val commit = engine.step(8).commit
                return Result(snapshot(engine).copy(commit = commit + text))
            }
            val state = engine.step(0, keyCode)
            // The engine consumed the key, so nothing is committed here.
            if (state.eaten) return Result(state)
            // Order matters: the key's own commit, then the flushed commit, then the literal text.
            val commit = state.commit + engine.step(8).commit + text
            return Result(engine.step(11, keyCode).copy(commit = commit))
        }
        // In secure mode the engine is not stepped, so only the text is committed.
        val commit = if (secure) "" else engine?.step(8)?.commit.orEmpty()
        return Result(
            snapshot(engine).copy(
                commit = commit + text,
                preedit = "",
                hasNextPage = false,
                candidates = emptyList(),
            ),
            commitAction = afterCommit,
        )
    }

    private fun insertPair(open: String, close: String) {
        val connection = currentInputConnection ?: return
        val selected = connection.getSelectedText(0)?.toString().orEmpty()
        connection.beginBatchEdit()
        try {
            if (selected.isNotEmpty()) connection.commitText(open + selected + close, 1)
            else if (connection.commitText(open, 1)) connection.commitText(close, 0)
        } finally {
            connection.endBatchEdit()
        }
    }

    private fun glideEnglish(path: String) {
        if (chinese || secure || ascii) return
        // Captured now, so the case applied is the one at the time of the glide, not when the
        // block runs.
        val uppercase = uppercase
        val capsLocked = capsLocked
        submit { engine ->
            val suggestion = englishDictionary().glide(path) ?: return@submit Result(snapshot(engine))
            val word = when {
                capsLocked -> suggestion.uppercase(Locale.ROOT)
                // Capitalizes only the first letter, so "hello" becomes "Hello".
                uppercase && suggestion.isNotEmpty() -> suggestion[0].uppercaseChar() + suggestion.substring(1)
                else -> suggestion
            }
            val commit = engine?.step(8)?.commit.orEmpty()
            Result(snapshot(engine).copy(commit = commit + word + if (prefs.englishAutoSpace) " " else ""))
        }
    }

    private fun englishDictionary(): EnglishCorrection {
        englishCorrection?.let { return it }
        // Loaded on first use and cached; the reader is closed after parsing.
        return assets.open("EngineData/english.txt").bufferedReader().use(::EnglishCorrection)
            .also { englishCorrection = it }
    }

    /**
     * Any failure while loading or correcting yields null, so no correction is made.
     */
    private fun correctEnglish(word: String): String? = runCatching {
        englishDictionary().correction(word)
    }.getOrNull()

    private fun replaceEnglish(original: String, corrected: String) {
        val connection = currentInputConnection ?: return
        // Replaces only if the text before the cursor still equals the original word, so edited
        // text is left alone.
        if (connection.getTextBeforeCursor(original.length, 0)?.toString() != original) return
        connection.beginBatchEdit()
        try {
            // The correction is committed only when the original was actually deleted.
            if (connection.deleteSurroundingText(original.length, 0)) connection.commitText(corrected, 1)
        } finally {
            connection.endBatchEdit()
        }
    }

    private fun insertSpace(previousTap: Long, tap: Long) {
        val connection = currentInputConnection ?: return
        // A second space shortly after the first one turns into a period.
        val previous = if (secure || ascii || !prefs.doubleSpacePeriod || previousTap <= 0L) {
            null
        } else {
            val delay = tap - previousTap
            // Only a gap of 1 to 350 ms counts. Taps at 1000 and 1300 give 300 and insert a
            // period.
            if (delay in 1L..350L) connection.getTextBeforeCursor(2, 0) else null
        }
        if (previous != null && EditingRules.canInsertPeriod(previous)) {
            connection.beginBatchEdit()
            try {
                // The first space is removed, and the period is committed only if that deletion
                // succeeded.
                if (connection.deleteSurroundingText(1, 0)) {
                    connection.commitText(if (chinese) "。" else ". ", 1)
                }
            } finally {
                connection.endBatchEdit()
            }
        } else {
            connection.commitText(" ", 1)
        }
    }

    private fun clearInput() {
        if (secure || ascii) return
        submit { engine ->
            val hadText = localCode.isNotEmpty() ||
                engine?.step()?.preedit?.isNotEmpty() == true
            localCode = ""
            localLimit = 20
            engine?.step(2)
            Result(
                snapshot(engine).copy(preedit = "", hasNextPage = false, candidates = emptyList()),
                after = {
                    // Nothing was being composed: clear the whole field instead.
                    if (!hadText) currentInputConnection
                        ?.takeIf { it.performContextMenuAction(android.R.id.selectAll) }
                        ?.commitText("", 1)
                },
            )
        }
    }

    fun action(key: String) {
        val previousSpaceTime = lastSpaceAt
        val now = SystemClock.uptimeMillis()
        // Any other key resets this to 0, so only two consecutive spaces can form a period.
        lastSpaceAt = if (key == "SPACE") now else 0L
        when (key) {
            "REFRESH_CANDIDATES" -> {
                showCandidates()
                return
            }
            "NEWLINE" -> {
                typeText("\n", true) {}
                return
            }
            "SCHEMES" -> {
                keyboard?.showChoices("输入方案", schemeChoices())
                return
            }
            "DEL" -> {
                val local = localMode()
                submit { engine ->
                    if (local && localCode.isNotEmpty()) {
                        localCode = localCode.dropLast(1)
                        Result(localState())
                    } else if (!secure && !ascii && !local && engine != null) {
                        val state = engine.step(0, 8)
                        Result(state, after = { if (!state.eaten) deletePreviousText() })
                    } else {
                        Result(
                            snapshot(engine).copy(preedit = "", candidates = emptyList()),
                            after = { deletePreviousText() },
                        )
                    }
                }
                return
            }
            "LANG" -> {}
            "MENU" -> {
                showMenu()
                return
            }
            "LANGUAGES" -> {
                keyboard?.showChoices("输入语言", languageChoices())
                return
            }
            "ENTER" -> {}
            "SHIFT" -> {
                val now = SystemClock.uptimeMillis()
                // Without single-tap caps lock, a quick double tap locks caps.
                capsLocked = if (prefs.capsSingleTap) !capsLocked
                    else !capsLocked && lastShift > 0L && now - lastShift < 350L
                uppercase = if (prefs.capsSingleTap) capsLocked
                    else capsLocked || !uppercase
                lastShift = now
                updateKeyboard(force = true)
                return
            }
            "SPACE" -> {}
            "VOICE" -> {
                startVoice()
                return
            }
            "PHRASES" -> {
                showPhrases()
                return
            }
            "九键符号" -> {
                if (secure || ascii) return
                // Entries are whitespace-separated, blanks and duplicates are dropped, and at most
                // 24 are shown.
                val choices = Regex("\\s+").split(prefs.nineSymbols)
                    .filter(String::isNotBlank).distinct().take(24)
                if (choices.isNotEmpty()) keyboard?.showChoices("九键符号", choices.map { symbol ->
                    KeyboardView.MenuChoice(symbol) { typeText(symbol, true) }
                })
                return
            }
            "SPACE_SHORTCUTS" -> {
                showContentPanel(KeyboardView.ContentTab.Clipboard)
                return
            }
            "CLIPBOARD" -> {
                showClipboard()
                return
            }
            "HANDWRITING_EXIT" -> {
                changeMode(previousTypedMode)
                return
            }
            "CLEAR_INPUT" -> {
                clearInput()
                return
            }
            else -> return
        }
        // Only LANG, ENTER and SPACE reach here; every other key has already returned.
        if (handwritingActive()) {
            resetHandwriting()
            floating?.dismiss()
        }
        val local = localMode()
        // Taken before submitting so the block sees the state at key time.
        val onlyPredictions = composing.isEmpty() && candidates.entries.isNotEmpty()
        // The 25-character window covers a 24-letter word plus the character before it, which the
        // lookbehind needs to see.
        val raw = if (key == "SPACE" && !secure && !ascii && !chinese &&
            prefs.englishCorrection && composing.isEmpty()
        ) currentInputConnection?.getTextBeforeCursor(25, 0)?.let { ENGLISH_WORD.find(it)?.value } else null
        submit { engine ->
            when {
                key == "LANG" -> {
                    chinese = !chinese
                    Result(snapshot(engine), after = { updateKeyboard(force = true) })
                }
                secure || ascii -> Result(snapshot(engine), after = {
                    if (key == "ENTER") currentInputConnection?.commitText("\n", 1)
                    else insertSpace(previousSpaceTime, now)
                })
                // Pending local code is committed before the newline or space is inserted.
                local -> Result(localState(commitLocal()), after = {
                    if (key == "ENTER") currentInputConnection?.commitText("\n", 1)
                    else insertSpace(previousSpaceTime, now)
                })
                key == "SPACE" && raw != null -> {
                    val correction = correctEnglish(raw)
                    Result(snapshot(engine), after = {
                        if (correction != null && correction != raw) replaceEnglish(raw, correction)
                        insertSpace(previousSpaceTime, now)
                    })
                }
                key == "SPACE" && onlyPredictions -> Result(
                    snapshot(engine).copy(preedit = "", candidates = emptyList()),
                    after = { insertSpace(previousSpaceTime, now) },
                )
                else -> {
                    // With no engine the state is null and the key falls through to a plain
                    // newline or space.
                    val state = engine?.step(0, if (key == "ENTER") 13 else 0x20)
                    if (state?.eaten == true) Result(state)
                    else Result(snapshot(engine), after = {
                        if (key == "ENTER") currentInputConnection?.commitText("\n", 1)
                        else insertSpace(previousSpaceTime, now)
                    })
                }
            }
        }
    }

}
