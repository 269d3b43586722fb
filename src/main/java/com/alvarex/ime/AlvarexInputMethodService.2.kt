package com.alvarex.ime

import android.content.ClipboardManager
import android.content.SharedPreferences
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import java.util.concurrent.Executors

class AlvarexInputMethodService : InputMethodService() {
    private lateinit var prefs: KeyboardPreferences
    private lateinit var clipboardSync: ClipboardSync
    private var engine: NativeEngine? = null
    private var reverseWubi: LocalInputTable? = null
    private var keyboard: KeyboardView? = null
    private var floating: FloatingCandidates? = null

    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val refreshAppearance = Runnable { applyAppearance() }
    private val appearanceListener = SharedPreferences.OnSharedPreferenceChangeListener { preferences, key ->
        onAppearanceChanged(preferences, key)
    }

    private var epoch = 0L
    private var revision = 0L
    private var composing = ""
    private var chinese = true
    private var secure = false
    private var ascii = false
    private var privateSession = false

    private var engineFailure = false

    private var localCode = ""

    private var lastSpaceAt = 0L

    private var clipboardCandidate: String? = null

    private var components = emptyList<ComponentMatch>()

    private var symbols = emptyList<String>()

    private var assisted = emptyList<SupplementalCandidate>()

    private var displayAnnotations = emptyMap<String, String>()

    /**
     * Matches 4 to 24 lowercase letters or apostrophes: "zhong" qualifies, "abc" does not.
     */
    private val componentCode = Regex("[a-z']{4,24}")
    private val clipboardListener = ClipboardManager.OnPrimaryClipChangedListener { onClipboardChanged() }
    private val candidates = CandidateCache()
    private val clipboardHistory = mutableListOf<String>()

    override fun onFinishInputView(finishingInput: Boolean) {
        if (prefs.voiceInput) getVoice().close()
        getSystemService(ClipboardManager::class.java).removePrimaryClipChangedListener(clipboardListener)
        clipboardCandidate = null
        lastSpaceAt = 0L
        resetHandwriting()
        floating?.dismiss()
        keyboard?.closePopups()
        super.onFinishInputView(finishingInput)
    }

    override fun onFinishInput() {
        resetHandwriting()
        // Bumping both counters discards every result still queued on the worker.
        epoch += 1
        revision += 1
        composing = ""
        floating?.dismiss()
        keyboard?.closePopups()
        clipboardHistory.clear()
        // finishComposingText can throw once the connection has been torn down.
        try {
            currentInputConnection?.finishComposingText()
        } catch (_: RuntimeException) {
            // The connection may already be gone.
        }
        // The single-thread worker runs this after any queued submissions, so those still see the
        // old localCode.
        worker.execute {
            localCode = ""
            if (!privateSession && prefs.learn) runCatching { engine?.step(10) }
            runCatching { engine?.step(2) }
        }
        super.onFinishInput()
    }

    override fun onDestroy() {
        prefs.store.unregisterOnSharedPreferenceChangeListener(appearanceListener)
        main.removeCallbacks(refreshAppearance)
        getVoice().close()
        clipboardSync.setIme(false)
        getSystemService(ClipboardManager::class.java).removePrimaryClipChangedListener(clipboardListener)
        resetHandwriting()
        floating?.dismiss()
        keyboard?.closePopups()
        // Bump before teardown so results posted after this point are ignored.
        epoch += 1
        super.onDestroy()
        // The close is queued behind pending work, and shutdown still runs queued tasks, so the
        // engines are not closed while an operation uses them.
        worker.execute {
            engine?.close()
            mixedPinyin?.close()
            engine = null
        }
        worker.shutdown()
    }

    /**
     * With no engine this gives an empty state that keeps the current chinese flag.
     */
    private fun snapshot(e: NativeEngine?) = e?.step() ?: EngineState("", false, "", chinese, 0, false, 0, emptyList())

    private fun submit(operation: (NativeEngine?) -> Result) {
        revision += 1
        val requestRevision = revision
        val requestEpoch = epoch
        worker.execute {
            try {
                // After an engine failure the operation receives null, so every operation must
                // handle a missing engine.
                val result = operation(if (engineFailure) null else engine)
                val nextComponents = componentMatches(result.state)
                val nextSymbols = symbolMatches(result.state)
                // Assisted candidates and annotations are optional, so their failures fall back to
                // empty results.
                val nextAssisted = runCatching { assistedMatches(result.state) }.getOrElse { emptyList() }
                val nextAnnotations = runCatching { annotations(result.state) }.getOrElse { emptyMap() }
                main.post {
                    // Results from a finished or destroyed input session are dropped, because
                    // onFinishInput and onDestroy bump epoch.
                    if (requestEpoch != epoch) return@post
                    val connection = currentInputConnection ?: return@post
                    var committed = false
                    if (result.state.commit.isNotEmpty()) {
                        // The inline preedit is cleared first so the committed text does not sit
                        // beside stale composing text.
                        if (composing.isNotEmpty() && prefs.inlinePreedit) connection.setComposingText("", 1)
                        committed = connection.commitText(result.state.commit, 1)
                        composing = ""
                    }
                    // A result is still committed when a newer request is pending, but only the
                    // latest revision updates candidate lists and rendering, so stale candidates
                    // never overwrite newer ones.
                    if (requestRevision == revision) {
                        components = nextComponents
                        symbols = nextSymbols
                        assisted = nextAssisted
                        displayAnnotations = nextAnnotations
                        render(result.state)
                    }
                    result.after?.invoke()
                    // This runs only if the connection accepted the commit; commitText returns
                    // false when it could not.
                    if (committed) result.afterCommit?.invoke()
                }
            } catch (_: Throwable) {
                main.post {
                    if (requestEpoch == epoch) {
                        Toast.makeText(this, "输入处理失败，请重试", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun localMode() = !secure && !ascii && chinese && (
        prefs.mode in setOf("nineKey", "stroke", "wubi") ||
            prefs.mode == "pinyin" && prefs.doubleScheme.let { it != null && (prefs.doubleNine || it.nativeIndex == null) }
        )

    private fun componentMatches(state: EngineState): List<ComponentMatch> =
        if (secure || ascii || !state.chinese || !prefs.componentLookup || prefs.mode != "pinyin" ||
            prefs.doubleScheme != null || !componentCode.matches(state.preedit)
        ) {
            emptyList()
        } else {
            runCatching { ComponentIndex.get(this).lookupPinyin(state.preedit, 6) }.getOrElse { emptyList() }
        }

    private fun assistedMatches(state: EngineState): List<SupplementalCandidate> {
        if (secure || ascii || !state.chinese || prefs.mode != "pinyin" ||
            prefs.doubleScheme != null || (!prefs.pinyinCorrection && !prefs.pinyinEnglish)
        ) return emptyList()
        val code = state.preedit.replace("'", "")
        // Apostrophes are removed before checking, so "xi'an" becomes "xian", which is 4 letters
        // long.
        if (code.length !in 3..24 || !code.all { it in 'a'..'z' }) return emptyList()
        val result = mutableListOf<SupplementalCandidate>()
        if (prefs.pinyinEnglish) {
            englishDictionary().commonWord(code)?.let { word ->
                result.add(SupplementalCandidate(word, "$word  英文"))
            }
        }
        if (prefs.pinyinCorrection) {
            val corrections = getPinyinAssist().transpositions(code)
            if (corrections.isNotEmpty()) {
                val auxiliary = auxiliaryPinyin()
                for (correction in corrections) {
                    auxiliary.step(2)
                    for (character in correction) auxiliary.step(0, virtualKey(character) ?: error("Required value was null."))
                    val text = auxiliary.step().candidates.firstOrNull() ?: continue
                    // A correction is kept only if its first candidate contains at least one Han
                    // character.
                    if (!text.codePoints().anyMatch { Character.UnicodeScript.of(it) == Character.UnicodeScript.HAN }) continue
                    result.add(SupplementalCandidate(text, "$text  $correction"))
                }
            }
        }
        return result
    }

    private fun symbolMatches(state: EngineState): List<String> =
        if (secure || ascii || !state.chinese || !prefs.pinyinSymbols || prefs.mode != "pinyin" ||
            prefs.doubleScheme != null || state.preedit.isEmpty()
        ) {
            emptyList()
        } else {
            runCatching { getPinyinSymbols().lookup(state.preedit) }.getOrElse { emptyList() }
        }

    private fun annotations(state: EngineState): Map<String, String> = when {
        secure || state.preedit.isEmpty() -> emptyMap()
        prefs.mode == "wubi" && prefs.wubiHints -> state.candidates.mapNotNull { text ->
            table().matchingCode(text, state.preedit, prefs.wubiWildcard)?.let { text to it }
        }.toMap()
        prefs.mode == "pinyin" && prefs.wubiReverse && state.chinese -> {
            // The reverse table is rebuilt whenever the configured table changes.
            if (reverseWubi?.mode != prefs.wubiTable) reverseWubi = LocalInputTable(this, prefs.wubiTable)
            val table = reverseWubi ?: error("Required value was null.")
            state.candidates.mapNotNull { text ->
                table.codeFor(text)?.let { text to it }
            }.toMap()
        }
        else -> emptyMap()
    }

    private var mixedPinyin: NativeEngine? = null

}
