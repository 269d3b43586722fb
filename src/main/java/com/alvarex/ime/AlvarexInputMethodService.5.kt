package com.alvarex.ime

import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import java.io.File
import java.util.concurrent.Executors

class AlvarexInputMethodService : InputMethodService() {
    private var engine: NativeEngine? = null

    private lateinit var prefs: KeyboardPreferences

    private var composing = ""

    private var chinese = true

    private var secure = false

    private var privateSession = false

    private var ascii = false

    private var capsLocked = false

    private var lastSpaceAt = 0L

    private var floating: FloatingCandidates? = null

    private var epoch = 0L

    private val candidates = CandidateCache()

    private var loadingMore = false

    private var localCode = ""

    /**
     * Starts at 20 and is reset to 20 when space commits the raw code.
     */
    private var localLimit = 20

    private var components: List<ComponentMatch> = emptyList()

    private var symbols: List<String> = emptyList()

    private var assisted: List<SupplementalCandidate> = emptyList()

    private val worker = Executors.newSingleThreadExecutor()

    private val main = Handler(Looper.getMainLooper())

    private var clipboardCandidate: String? = null

    private var handwritingCandidates: List<String> = emptyList()

    private var displayAnnotations: Map<String, String> = emptyMap()

    private var revision = 0L

    private var uppercase = false

    // Engine work for the space, enter and language keys.
    private fun actionResult(
        key: String,
        local: Boolean,
        predict: Boolean,
        word: String?,
        previousTap: Long,
        tap: Long,
        engine: NativeEngine?,
    ): Result {
        if (key == "SPACE") {
            val state = snapshot(engine)
            val code = if (local) localCode else state.preedit
            // With nothing typed, space takes the first prediction, but only when prediction is on
            // and predictions are shown.
            if (!secure && !ascii && code.isEmpty() && predict &&
                prefs.spacePrediction && state.candidates.isNotEmpty()
            ) {
                checkNotNull(engine)
                return Result(afterPredictionSelection(engine.step(1, 0)))
            }
            if (code.isEmpty()) {
                engine?.step(2)
                // Computed now, applied in the after-render step together with the space.
                val corrected = word?.let { correctEnglish(it) }
                val cleared = snapshot(engine).copy(
                    preedit = "",
                    more = false,
                    candidates = emptyList(),
                )
                return Result(cleared, {
                    if (word != null && corrected != null) replaceEnglish(word, corrected)
                    insertSpace(previousTap, tap)
                })
            }
            // With spaceSelect, space commits the highlighted candidate. Otherwise it commits the
            // raw code and adds a space.
            val commit = if (prefs.spaceSelect) {
                if (local) commitLocal() else engine?.step(8)?.commit ?: ""
            } else {
                localCode = ""
                localLimit = 20
                engine?.step(2)
                code
            }
            val committed = snapshot(engine).copy(commit = commit, preedit = "")
            val afterRender: (() -> Unit)? = if (!prefs.spaceSelect) {
                { insertSpace(0, tap) }
            } else {
                null
            }
            return Result(committed, afterRender)
        }
        // In secure fields the engine is never asked to commit.
        val commit = if (local && localCode.isNotEmpty()) {
            commitLocal()
        } else if (!secure) {
            engine?.step(8)?.commit ?: ""
        } else {
            ""
        }
        val state = if (key == "LANG" && engine != null && !secure && !ascii) {
            engine.step(3)
        } else {
            snapshot(engine)
        }
        val cleared = state.copy(
            commit = commit,
            preedit = "",
            more = false,
            candidates = emptyList(),
        )
        return Result(cleared, {
            if (key == "ENTER") performEnter()
            if (key == "LANG" && !secure && !ascii && prefs.rememberLanguage) {
                // Stores the language after the toggle.
                prefs.store.edit().putBoolean("lastChinese", state.chinese).apply()
            }
        })
    }

    private fun deletePreviousText() {
        val connection = currentInputConnection ?: return
        if (secure || ascii) {
            // Secure and ascii fields delete one code point without reading the surrounding text.
            connection.deleteSurroundingTextInCodePoints(1, 0)
            return
        }
        val selected = connection.getSelectedText(0)
        if (!selected.isNullOrEmpty()) {
            // A selection is replaced with empty text instead of deleting a cluster.
            connection.commitText("", 1)
            return
        }
        val before = connection.getTextBeforeCursor(128, 0)?.toString() ?: ""
        if (before.isEmpty()) {
            connection.deleteSurroundingTextInCodePoints(1, 0)
            return
        }
        // Remove a whole grapheme cluster rather than a single code unit.
        val length = GraphemeEditing.lastClusterLength(before)
        if (length > 0) connection.deleteSurroundingText(length, 0)
    }

    private fun afterPredictionSelection(state: EngineState): EngineState {
        // Continuous prediction keeps candidates shown after a prediction is chosen.
        if (prefs.store.getBoolean("continuousPrediction", false)) return state
        return state.copy(more = false, candidates = emptyList())
    }

    fun selectCandidate(index: Int) {
        // Normal candidate selection commits the focused field.
        lastSpaceAt = 0
        clipboardCandidate?.let {
            // The clipboard suggestion is one-shot. Any selection clears it, and only index 0
            // pastes it.
            clipboardCandidate = null
            if (index == 0) return pasteText(it)
            return
        }
        if (handwritingActive()) {
            val text = handwritingCandidates.getOrNull(index) ?: return
            val connection = currentInputConnection ?: return
            // On a failed commit the handwriting state is kept.
            if (!connection.commitText(text, 1)) return
            resetHandwriting()
            floating?.dismiss()
            return
        }
        val supplemental = supplementalCandidates()
        // When cached entries exist, index 0 is the first entry and supplemental candidates take
        // the next slots. With two supplemental items, indices 1 and 2 pick them and index 3 maps
        // to entry 1.
        val cache = if (candidates.entries.isEmpty()) 0 else 1
        if (index in cache until cache + supplemental.size) {
            val text = supplemental[index - cache].text
            val preedit = composing
            submit { selectSupplementalResult(preedit, text, it) }
            return
        }
        val entryIndex = if (index >= cache + supplemental.size) index - supplemental.size else index
        val entry = candidates.entries.getOrNull(entryIndex) ?: return
        val local = localMode()
        val preedit = composing
        submit { selectEntryResult(local, entry, preedit, it) }
    }

    private fun selectSupplementalResult(
        preedit: String,
        text: String,
        engine: NativeEngine?,
    ): Result {
        checkNotNull(engine)
        check(engine.step().preedit == preedit)
        engine.step(2)
        return Result(
            snapshot(engine).copy(
                commit = text,
                preedit = "",
                more = false,
                candidates = emptyList(),
            ),
        )
    }

    private fun selectEntryResult(
        local: Boolean,
        entry: CandidateEntry,
        preedit: String,
        engine: NativeEngine?,
    ): Result {
        if (local) {
            if (prefs.mode == "wubi" && prefs.wubiUser && prefs.learn) {
                table().matchingCode(entry.text, localCode, prefs.wubiWildcard)
                    ?.let { wubiUser.record(prefs.wubiTable, it, entry.text) }
            }
            localCode = ""
            return Result(localState(entry.text))
        }
        checkNotNull(engine)
        // Fails instead of committing if the engine's composition no longer matches the one the
        // tap was made against.
        check(engine.step().preedit == preedit)
        check(engine.move(entry.page))
        // After moving to the entry's page, the text at that index must still be the shown text,
        // so a stale list cannot commit a different word.
        check(engine.step().candidates.getOrNull(entry.index) == entry.text)
        var reduced = engine.step(1, entry.index)
        // An empty preedit means a prediction was chosen, so continuous-prediction rules apply.
        if (preedit.isEmpty()) reduced = afterPredictionSelection(reduced)
        val words = prefs.phrases &&
            prefs.phraseSend &&
            !privateSession &&
            preedit.isNotEmpty() &&
            UserDataBackup(File(filesDir, "UserData")).phrases().any {
                val fields = it.split('\t', limit = 2)
                // Apostrophes are stripped from the preedit before matching, so "ni'hao" matches a
                // phrase coded "nihao". Escaped "\n" in the stored text becomes a newline.
                fields.size == 2 && fields[0] == preedit.replace("'", "") && fields[1].replace("\\n", "\n") == reduced.commit
            }
        if (!reduced.chinese && prefs.englishAutoSpace && reduced.commit.isNotEmpty() && reduced.commit.all { it in 'a'..'z' || it in 'A'..'Z' || it == '\'' }) {
            reduced = reduced.copy(commit = reduced.commit + " ")
        }
        // A matching user phrase makes enter run after the commit.
        return Result(reduced, null, if (words) ::performEnter else null)
    }

    fun moreCandidates() {
        if (loadingMore || !candidates.hasMore || secure || handwritingActive()) return
        loadingMore = true
        // Captured so a page that arrives after the composition has changed is dropped on the main
        // thread.
        val epoch = epoch
        val revision = revision
        val local = localMode()
        val next = candidates.lastPage + 1
        worker.execute {
            val extended = runCatching {
                if (local) {
                    // Each request widens the local lookup by 40, so 20 becomes 60, then 100.
                    localLimit += 40
                    localState()
                } else {
                    val engine = checkNotNull(engine)
                    val original = engine.step().page
                    try {
                        check(engine.move(next))
                        engine.step()
                    } finally {
                        engine.move(original)
                    }
                }
            }.getOrNull()
            val annotations = extended?.let { runCatching { annotations(it) }.getOrDefault(emptyMap()) }.orEmpty()
            main.post {
                // Cleared before the staleness check, so a discarded result never blocks later
                // requests.
                loadingMore = false
                if (epoch != this.epoch || revision != this.revision || extended == null) return@post
                // Local lookups recompute from the start with the larger limit, so they replace
                // the list, while engine pages are appended.
                if (local) candidates.replace(0, extended.candidates, extended.more)
                else candidates.append(extended.page, extended.candidates, extended.more)
                displayAnnotations += annotations
                showCandidates(appending = true)
            }
        }
    }

    // Keep one canonical visible value for this composition
    private fun render(state: EngineState) {
        val connection = currentInputConnection ?: return
        chinese = state.chinese
        loadingMore = false
        if (!secure && prefs.inlinePreedit) {
            when {
                state.preedit.isNotEmpty() -> connection.setComposingText(
                    displayPreedit(state.preedit),
                    1,
                )
                // Clears and finishes inline text only when a composition was showing, and runs
                // before composing is overwritten.
                composing.isNotEmpty() -> {
                    connection.setComposingText("", 1)
                    connection.finishComposingText()
                }
            }
        }
        composing = state.preedit
        candidates.replace(state.page, state.candidates, state.more)
        showCandidates()
        // Caps lock holds uppercase regardless of sentence position.
        if (!capsLocked) uppercase = !chinese && prefs.autoCaps && !ascii &&
            connection.getCursorCapsMode(TextUtils.CAP_MODE_SENTENCES) != 0
        updateKeyboard()
    }

    private fun displayPreedit(code: String): String {
        if (prefs.segmentation) return code
        return code.replace("'", "")
    }

    private fun supplementalCandidates(): List<SupplementalCandidate> {
        if (symbols.isEmpty() && components.isEmpty() && assisted.isEmpty()) return emptyList()
        // Candidates already in the list are skipped. Later symbols, assisted items and component
        // matches, in that order, drop duplicates.
        val seen = candidates.entries.mapTo(HashSet()) { it.text }
        val result = mutableListOf<SupplementalCandidate>()
        for (symbol in symbols) {
            if (seen.add(symbol)) result += SupplementalCandidate(symbol)
        }
        for (candidate in assisted) {
            if (seen.add(candidate.text)) result += candidate
        }
        for (match in components) {
            if (seen.add(match.character)) {
                // Only the first comma-separated reading is shown.
                val reading = match.reading.substringBefore(',')
                val label = if (reading.isEmpty()) {
                    match.character
                } else {
                    "${match.character}  $reading"
                }
                result += SupplementalCandidate(
                    match.character,
                    label,
                )
            }
        }
        return result
    }

}
