package com.alvarex.ime

import android.Manifest
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.InputType
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * Fields such as engine, localCode, localLimit, tables, reverseWubi, mixedPinyin and
 * englishCorrection are read and written inside worker tasks, while composing, candidates,
 * uppercase and the UI references are changed on the main thread.
 */
class AlvarexInputMethodService : InputMethodService() {
    private var engine: NativeEngine? = null
    private lateinit var prefs: KeyboardPreferences
    /**
     * One thread runs every engine call in submission order, so engine state always follows the
     * order in which keys were pressed and no two tasks touch the engine at once.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Runs on the main thread; candidates are re-shown only while the input view is visible, so a
     * preference change made from the settings screen does not pop up a bar.
     */
    private val refreshAppearance = Runnable {
        keyboard?.closePopups()
        updateKeyboard(true)
        if (isInputViewShown) showCandidates(true)
    }
    /**
     * Only the listed keys trigger a refresh; any other preference change leaves the keyboard as
     * it is until the next rebuild.
     */
    private val appearanceListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key in setOf(
                "keyboardTheme", "glassKeyboard", "candidateColor", "fontSize", "adjustCandidateSize",
                "customCandidateFont",
                "heightScale", "bubbles", "bubblePosition", "bubbleDuration", "inkColor", "inkWidth",
                "uppercaseLabels", "handLayout", "letterLayout", "numberGrid", "doubleMapping", "flick",
                "layoutStyle", "layoutPreset26", "layoutPresetNine",
                "numberStyle",
                "layoutRevision",
                "emojiQuickCount", "emoji",
            )) {
            // Removing before posting collapses a burst of changes made in one main-loop turn into
            // a single refresh.
            main.removeCallbacks(refreshAppearance)
            main.post(refreshAppearance)
        }
    }
    /**
     * Written by worker tasks; while true, submit hands operations a null engine, so they fall
     * back to snapshot defaults instead of touching a broken engine.
     */
    private var engineFailure = false
    private var keyboard: KeyboardView? = null
    private var floating: FloatingCandidates? = null
    /**
     * Preedit of the last rendered state, kept on the main thread; empty means nothing is being
     * composed, which selects the idle clipboard preview and prediction behaviour.
     */
    private var composing = ""
    private var chinese = true
    private var ascii = false
    /**
     * Incremented on each input start, finish and destroy; every posted callback compares its
     * captured value with this one and returns early on mismatch, so results for one field never
     * reach another.
     */
    private var epoch = 0L
    /**
     * Incremented by every submit and by onStartInput and onFinishInput; only the result whose
     * captured revision still equals this value updates the candidate bar.
     */
    private var revision = 0L
    /**
     * Bumped by cancelHandwritingRecognition so a recognition already running on the worker
     * discards its result when it finishes.
     */
    private var handwritingRevision = 0L
    private val candidates = CandidateCache()
    /**
     * True while a next-page request is in flight; moreCandidates returns at once while it is set,
     * and render clears it.
     */
    private var loadingMore = false
    /**
     * Letters typed in local modes; only changed inside worker tasks, capped at 64 characters by
     * typeLocal and cleared by commitLocal.
     */
    private var localCode = ""
    /**
     * Number of local candidates to show; starts at 20, grows by 40 for each moreCandidates
     * request and is reset to 20 whenever the code is committed or cleared.
     */
    private var localLimit = 20
    /**
     * The three supplemental lists are replaced together in submit, and only for the latest
     * revision, so they always belong to the preedit currently shown.
     */
    private var components = emptyList<ComponentMatch>()
    private var symbols = emptyList<String>()
    private var assisted = emptyList<SupplementalCandidate>()
    /**
     * Loaded from assets the first time pinyin correction runs, which happens inside a worker
     * task.
     */
    private val pinyinAssist by lazy { assets.open("Components/pinyin-syllables.txt").bufferedReader().use { PinyinAssist(it.readLines().toSet()) } }
    private val pinyinSymbols by lazy { assets.open("EngineData/symbols.txt").bufferedReader().use { it.useLines(PinyinSymbols::read) } }
    private var displayAnnotations: Map<String, String> = emptyMap()
    private val wubiUser by lazy { WubiUserLexicon(this) }
    /**
     * Preedits of 4 to 24 lowercase letters or apostrophes qualify for component lookup; "mu'mu"
     * passes, while "abc" is too short.
     */
    private val componentCode = Regex("[a-z']{4,24}")
    /**
     * Mode to return to when leaving handwriting; set by changeMode only when switching from a
     * typed mode into handwriting.
     */
    private var previousTypedMode = "pinyin"
    /**
     * Holds one table at a time; table() replaces it when the required mode code differs from the
     * cached one.
     */
    private var tables: LocalInputTable? = null
    /**
     * Kept apart from tables so the reverse-code annotation in pinyin mode does not evict the
     * table used for local input.
     */
    private var reverseWubi: LocalInputTable? = null
    private var englishCorrection: EnglishCorrection? = null
    /**
     * Secondary engine created without a user data directory and with learning off; used to turn
     * letter sequences into pinyin candidates for corrections and wubi mixed mode.
     */
    private var mixedPinyin: NativeEngine? = null
    /**
     * Session-only history, most recent first, capped at 20 entries by clipboardChoices and
     * cleared in onFinishInput.
     */
    private val clipboardHistory = mutableListOf<String>()
    /**
     * When non-null, the candidate bar shows a single paste entry for this text; selectCandidate
     * pastes it on index 0 and clears it on any index.
     */
    private var clipboardCandidate: String? = null
    /**
     * True for password fields; it forces ASCII input and skips the engine, inline preedit,
     * clipboard, phrases and voice.
     */
    private var secure = false
    private var uppercase = false
    /**
     * capsLocked keeps uppercase on across commits; render recalculates auto-caps only while it is
     * false.
     */
    private var capsLocked = false
    /**
     * Uptime of the previous shift tap, used to detect a double tap within 350 ms.
     */
    private var lastShift = 0L
    // Startup language last applied to the current engine; null after the engine is recreated.
    private var startupChinese: Boolean? = null
    /**
     * Whether the current engine was created without user data; onStartInput recreates the engine
     * when a new field's privacy differs from this value.
     */
    private var privateSession = false
    /**
     * Uptime of the last space tap, or 0 after any other action, typed text or candidate pick, so
     * a double-space period only follows two consecutive spaces.
     */
    private var lastSpaceAt = 0L
    private var handwritingRecognizer: HandwritingRecognizer? = null
    private var handwritingCandidates = emptyList<String>()
    /**
     * Delayed recognition task; kept so that a newer stroke set or a reset can remove it from the
     * main handler before it fires.
     */
    private var pendingHandwriting: Runnable? = null
    private lateinit var clipboardSync: ClipboardSync
    // Shows the clipboard preview when the clipboard changes while the keyboard is idle.
    private val clipboardListener = ClipboardManager.OnPrimaryClipChangedListener {
        // The clipboard listener is only registered while the input view is up and preview is
        // enabled, and it still re-checks that nothing is composed or offered.
        if (isInputViewShown && composing.isEmpty() && candidates.entries.isEmpty()) showIdleClipboard()
    }
    /**
     * Created on first use; onDestroy calls voice.close(), which creates it at that point if it
     * was never used.
     */
    private val voice by lazy { VoiceController(this) }

    /**
     * prefs must be set here because the other callbacks read it without a null check; the
     * clipboard sync is told the input method is running until onDestroy says otherwise.
     */
    override fun onCreate() {
        super.onCreate()
        prefs = KeyboardPreferences(this)
        prefs.store.registerOnSharedPreferenceChangeListener(appearanceListener)
        clipboardSync = ClipboardSync.get(this)
        clipboardSync.setIme(true)
    }
    /**
     * A configuration change such as rotation or a theme switch reuses the same coalesced refresh
     * as a preference change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        main.removeCallbacks(refreshAppearance)
        main.post(refreshAppearance)
    }

    /**
     * floating receives a lambda instead of the view itself, so it always reads the current
     * keyboard field.
     */
    override fun onCreateInputView(): View = KeyboardView(this, prefs).also { view ->
        keyboard = view
        view.onText = ::typeText
        view.onAction = ::action
        view.onGlide = ::glideEnglish
        view.onHandwriting = ::recognizeHandwriting
        // direction is a signed step count: -3 sends three left key presses and +20 sends sixteen
        // right presses, because the count is capped at 16.
        view.onCursor = { direction -> submit { current ->
            // Commits pending input before the cursor moves.
            val commit = if (localCode.isNotEmpty()) commitLocal() else current?.step(8)?.commit.orEmpty()
            // The key events run in the after callback, on the main thread once the pending commit
            // has been applied, so the cursor moves relative to the committed text.
            Result(snapshot(current).copy(commit = commit), {
                val input = currentInputConnection
                val key = if (direction < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
                repeat(abs(direction).coerceAtMost(16)) {
                    input?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
                    input?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
                }
            })
        } }
        // Key click sound and vibration come from feedback() and follow the current preferences on
        // every call.
        view.onFeedback = { feedback() }
        floating = FloatingCandidates(this, { keyboard }, prefs).also {
            it.onSelect = ::selectCandidate
            it.onMore = ::moreCandidates
        }
        updateKeyboard(true)
    }

    /**
     * Resets all per-field state on the main thread and then prepares the engine on the worker;
     * the keyboard is updated immediately and again once the engine reports its language.
     */
    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        val type = attribute?.inputType ?: 0
        if (prefs.voiceInput) voice.close()
        // Bumping epoch and revision here means results still queued from the previous field are
        // dropped when they reach the main thread.
        epoch++; revision++; composing = ""; loadingMore = false
        candidates.replace(0, emptyList(), false)
        components = emptyList()
        symbols = emptyList()
        assisted = emptyList()
        displayAnnotations = emptyMap()
        clipboardCandidate = null
        lastSpaceAt = 0L
        resetHandwriting()
        // Password fields are also ASCII fields, so every check of ascii covers passwords as well.
        secure = Companion.isPassword(type)
        ascii = secure || Companion.requiresAscii(type)
        floating?.dismiss(); keyboard?.closePopups(); uppercase = false; capsLocked = false
        val currentEpoch = epoch
        // A field counts as private when it is a password or its options include the
        // no-personalized-learning flag; this also turns off clipboard sync for it.
        val privateField = secure || ((attribute?.imeOptions ?: 0) and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0
        clipboardSync.setPrivateEditor(privateField)
        val noLearning = privateField || !prefs.learn
        // null leaves the engine language as it is, for ASCII fields; handwriting always starts in
        // Chinese; with rememberLanguage the last language saved by the LANG key wins, and a fresh
        // install falls back to startChinese.
        val startMode = when {
            ascii -> null
            prefs.mode == "handwriting" -> true
            prefs.rememberLanguage -> prefs.store.getBoolean("lastChinese", prefs.startChinese)
            else -> prefs.startChinese
        }
        // Up to 64 characters before the cursor are read here on the main thread, because the
        // worker should not use the input connection; the context stays empty when learning or
        // document context is off.
        val context = if (noLearning || !prefs.documentContext) "" else currentInputConnection?.getTextBeforeCursor(64, 0)?.toString().orEmpty()
        worker.execute {
            // Reset input/page state before showing a keyboard for another field.
            localCode = ""
            localLimit = 20
            try {
                val current = engine
                // The engine is rebuilt when none exists, when the privacy of the field changed,
                // or when isUserDataCurrent reports false; a private engine gets no user
                // directory, and learning is passed as !noLearning.
                if (current == null || privateSession != privateField || !current.isUserDataCurrent()) {
                    engine?.close(); engine = null
                    // Clearing startupChinese makes the start language apply again to the newly
                    // created engine.
                    startupChinese = null
                    privateSession = privateField
                    engine = NativeEngine(NativeEngine.installData(this), if (privateField) null else File(filesDir, "UserData").also(File::mkdirs), !noLearning)
                }
                engine?.step(2)
                // config.ini is passed to the engine only when the file exists, and the phrases
                // step runs only for non-private sessions that have a phrases file.
                val config = File(filesDir, "UserData/config.ini").takeIf(File::exists)
                config?.let { engine?.step(9, argument = it.path) }
                if (!privateField && File(filesDir, "UserData/phrases.txt").exists()) {
                    engine?.step(12)
                }
                // The start language is applied once per engine: if startMode is true and the
                // engine reports Chinese false, step(3) runs and startupChinese becomes true, so a
                // later field with the same startMode keeps whatever language the user switched
                // to.
                if (startMode != null && startupChinese != startMode) {
                    if (engine?.step()?.chinese != startMode) engine?.step(3)
                    startupChinese = startMode
                }
                // The text read before the cursor is passed on even when empty.
                engine?.step(7, argument = context)
                engineFailure = false
                // The engine's language is read on the worker, but chinese is written on the main
                // thread and only if no newer input session started meanwhile.
                val state = snapshot(engine)
                main.post {
                    if (epoch == currentEpoch) {
                        chinese = state.chinese
                        updateKeyboard(true)
                    }
                }
            } catch (_: Throwable) {
                // Marks the engine as unusable so later submits run with a null engine until a
                // successful onStartInput clears the flag.
                engineFailure = true
                main.post { if (epoch == currentEpoch) Toast.makeText(this, "输入引擎暂不可用，请重新打开键盘", Toast.LENGTH_LONG).show() }
            }
        }
        // Redraws right away with the language from the previous field; the posted update above
        // corrects it once the engine is ready.
        updateKeyboard(true)
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // The listener is removed before it may be added again, so repeated calls never register
        // it twice.
        getSystemService(ClipboardManager::class.java).removePrimaryClipChangedListener(clipboardListener)
        if (prefs.clipboardEnabled && prefs.clipboardPreview && !secure) {
            getSystemService(ClipboardManager::class.java).addPrimaryClipChangedListener(clipboardListener)
            // Posted to the view so the check runs after the input view is laid out, and only if
            // nothing got composed in between.
            keyboard?.post { if (isInputViewShown && composing.isEmpty() && candidates.entries.isEmpty()) showIdleClipboard() }
        }
        updateKeyboard(true)
        // The keyboard page is reset every time the view is shown.
        keyboard?.resetPage()
    }

    /**
     * Drops the clipboard preview and any handwriting, since both belong to the visible keyboard,
     * while engine state is left to onFinishInput.
     */
    override fun onFinishInputView(finishingInput: Boolean) {
        if (prefs.voiceInput) voice.close()
        getSystemService(ClipboardManager::class.java).removePrimaryClipChangedListener(clipboardListener)
        clipboardCandidate = null
        lastSpaceAt = 0L
        resetHandwriting()
        floating?.dismiss()
        keyboard?.closePopups()
        super.onFinishInputView(finishingInput)
    }

    /**
     * Ends the session on the main thread first (counters, UI, clipboard history), then queues
     * engine work behind any pending tasks.
     */
    override fun onFinishInput() {
        resetHandwriting()
        epoch += 1
        revision += 1
        composing = ""
        floating?.dismiss()
        keyboard?.closePopups()
        clipboardHistory.clear()
        getSystemService(ClipboardManager::class.java).removePrimaryClipChangedListener(clipboardListener)
        if (prefs.voiceInput) voice.close()
        try {
            // Any composing text left in the editor is finished as it stands.
            currentInputConnection?.finishComposingText()
        } catch (_: RuntimeException) {
            // The connection may already be gone.
        }
        worker.execute {
            localCode = ""
            // step(10) runs only for non-private sessions with learning enabled; both engine calls
            // are wrapped so a failure cannot kill the worker thread.
            if (!privateSession && prefs.learn) runCatching { engine?.step(10) }
            runCatching { engine?.step(2) }
        }
        super.onFinishInput()
    }

    /**
     * Bumping epoch makes any result still queued on the worker return early instead of touching a
     * destroyed service.
     */
    override fun onDestroy() {
        prefs.store.unregisterOnSharedPreferenceChangeListener(appearanceListener)
        main.removeCallbacks(refreshAppearance)
        voice.close()
        clipboardSync.setIme(false)
        getSystemService(ClipboardManager::class.java).removePrimaryClipChangedListener(clipboardListener)
        resetHandwriting()
        floating?.dismiss()
        keyboard?.closePopups()
        epoch += 1
        super.onDestroy()
        // The close task is queued before shutdown, and shutdown still runs queued tasks, so both
        // engines and the English dictionary are closed after all pending work.
        worker.execute {
            engine?.close()
            mixedPinyin?.close()
            englishCorrection?.close()
            engine = null
        }
        worker.shutdown()
    }

    /**
     * With no engine, returns an empty state without candidates that carries the current chinese
     * flag, so callers can always copy() a state.
     */
    private fun snapshot(e: NativeEngine?) = e?.step() ?: EngineState("", false, "", chinese, 0, false, 0, emptyList())

    /**
     * Runs operation on the worker, then computes supplemental lists and annotations for its
     * state; each list falls back to empty on failure, and any other exception shows a toast.
     */
    private fun submit(operation: (NativeEngine?) -> Result) {
        revision += 1
        val requestRevision = revision
        val requestEpoch = epoch
        worker.execute {
            try {
                // While engineFailure is set, operations get null and must cope without an engine.
                val result = operation(if (engineFailure) null else engine)
                val nextComponents = componentMatches(result.state)
                val nextSymbols = symbolMatches(result.state)
                val nextAssisted = runCatching { assistedMatches(result.state) }.getOrElse { emptyList() }
                val nextAnnotations = runCatching { annotations(result.state) }.getOrElse { emptyMap() }
                main.post {
                    // An epoch change drops everything, including the commit, so text produced for
                    // a finished field is never written into a new one.
                    if (requestEpoch != epoch) return@post
                    val connection = currentInputConnection ?: return@post
                    var committed = false
                    if (result.state.commit.isNotEmpty()) {
                        // With inline preedit, the composing span is emptied before committing so
                        // the preedit is not left beside the committed text.
                        if (composing.isNotEmpty() && prefs.inlinePreedit) connection.setComposingText("", 1)
                        committed = connection.commitText(result.state.commit, 1)
                        composing = ""
                    }
                    // Commits always apply, but only the newest request renders: if two keys are
                    // submitted as revisions 5 and 6, the result of 5 commits its text while only
                    // the result of 6 updates the candidate bar.
                    if (requestRevision == revision) {
                        components = nextComponents
                        symbols = nextSymbols
                        assisted = nextAssisted
                        displayAnnotations = nextAnnotations
                        render(result.state)
                    }
                    // after runs even when the render was skipped; afterCommit runs only when
                    // commitText returned true.
                    result.after?.invoke()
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

    /**
     * Local handling covers Chinese input in nine-key, stroke and wubi modes, plus pinyin with a
     * double scheme that is either used on nine keys or has no nativeIndex; plain full pinyin,
     * where doubleScheme is null, stays with the engine.
     */
    private fun localMode() = !secure && !ascii && chinese && (
        prefs.mode in setOf("nineKey", "stroke", "wubi") ||
            prefs.mode == "pinyin" && prefs.doubleScheme.let { it != null && (prefs.doubleNine || it.nativeIndex == null) }
        )

    /**
     * Component lookup only applies to full pinyin in Chinese with the setting on and a preedit
     * matching componentCode; it returns at most 6 matches, and an empty list on failure.
     */
    private fun componentMatches(state: EngineState): List<ComponentMatch> =
        if (secure || ascii || !state.chinese || !prefs.componentLookup || prefs.mode != "pinyin" ||
            prefs.doubleScheme != null || !componentCode.matches(state.preedit)
        ) {
            emptyList()
        } else {
            runCatching { ComponentIndex.get(this).lookupPinyin(state.preedit, 6) }.getOrElse { emptyList() }
        }

    private fun assistedMatches(state: EngineState): List<SupplementalCandidate> {
        // Only full pinyin in Chinese, with at least one of English or correction suggestions
        // enabled.
        if (secure || ascii || !state.chinese || prefs.mode != "pinyin" ||
            prefs.doubleScheme != null || (!prefs.pinyinCorrection && !prefs.pinyinEnglish)
        ) return emptyList()
        // Apostrophes are removed first, so "ni'hao" becomes "nihao"; the code must then be 3 to
        // 24 lowercase letters.
        val code = state.preedit.replace("'", "")
        if (code.length !in 3..24 || !code.all { it in 'a'..'z' }) return emptyList()
        val result = mutableListOf<SupplementalCandidate>()
        if (prefs.pinyinEnglish) {
            // A common English word spelled by the code is offered with a label marking it as
            // English.
            englishDictionary().commonWord(code)?.let { word ->
                result.add(SupplementalCandidate(word, "$word  英文"))
            }
        }
        if (prefs.pinyinCorrection) {
            // Each transposed spelling is typed into the auxiliary engine after a reset, and the
            // engine's first candidate is kept only if it contains a Han character; its label
            // shows the spelling that produced it.
            val corrections = pinyinAssist.transpositions(code)
            if (corrections.isNotEmpty()) {
                val auxiliary = auxiliaryPinyin()
                for (correction in corrections) {
                    auxiliary.step(2)
                    // Every transposition is built from the code's lowercase letters, each of
                    // which has a virtual key, so the error branch is not reached for valid codes.
                    for (character in correction) auxiliary.step(0, virtualKey(character) ?: error("Required value was null."))
                    val text = auxiliary.step().candidates.firstOrNull() ?: continue
                    if (!text.codePoints().anyMatch { Character.UnicodeScript.of(it) == Character.UnicodeScript.HAN }) continue
                    result.add(SupplementalCandidate(text, "$text  $correction"))
                }
            }
        }
        return result
    }

    /**
     * Symbol suggestions follow the same full-pinyin-only rule and need a non-empty preedit;
     * lookup failures give an empty list.
     */
    private fun symbolMatches(state: EngineState): List<String> =
        if (secure || ascii || !state.chinese || !prefs.pinyinSymbols || prefs.mode != "pinyin" ||
            prefs.doubleScheme != null || state.preedit.isEmpty()
        ) {
            emptyList()
        } else {
            runCatching { pinyinSymbols.lookup(state.preedit) }.getOrElse { emptyList() }
        }

    /**
     * Wubi hints label each candidate with its code that matches the current preedit; in pinyin
     * with reverse lookup, each Chinese candidate gets its wubi code from a separately cached
     * table; candidates without a code are left out of the map.
     */
    private fun annotations(state: EngineState): Map<String, String> = when {
        secure || state.preedit.isEmpty() -> emptyMap()
        prefs.mode == "wubi" && prefs.wubiHints -> state.candidates.mapNotNull { text ->
            table().matchingCode(text, state.preedit, prefs.wubiWildcard)?.let { text to it }
        }.toMap()
        prefs.mode == "pinyin" && prefs.wubiReverse && state.chinese -> {
            // The reverse table is rebuilt only when the configured wubi table changes.
            if (reverseWubi?.mode != prefs.wubiTable) reverseWubi = LocalInputTable(this, prefs.wubiTable)
            val table = reverseWubi ?: error("Required value was null.")
            state.candidates.mapNotNull { text ->
                table.codeFor(text)?.let { text to it }
            }.toMap()
        }
        else -> emptyMap()
    }

    /**
     * The handwriting pad counts only while it is visible and the field is neither secure nor
     * ASCII.
     */
    private fun handwritingActive() = !secure && !ascii && keyboard?.handwritingVisible == true

    private fun resetHandwriting() {
        // Cancelling first means a recognition that finishes after the pad is cleared cannot show
        // results.
        cancelHandwritingRecognition()
        keyboard?.clearHandwriting()
    }

    private fun cancelHandwritingRecognition() {
        // Pending results compare against this counter, so incrementing it invalidates them
        // without waiting for the worker.
        handwritingRevision++
        pendingHandwriting?.let { main.removeCallbacks(it) }
        pendingHandwriting = null
        handwritingCandidates = emptyList()
    }

    /**
     * Called with the full stroke list after each stroke; each call cancels the previous pending
     * recognition, so only a pause of prefs.inkDelay milliseconds starts recognition.
     */
    fun recognizeHandwriting(strokes: List<FloatArray>) {
        if (!handwritingActive()) return
        cancelHandwritingRecognition()
        floating?.dismiss()
        // An empty stroke list only clears the previous results and the bar.
        if (strokes.isEmpty()) return
        val sequenceRevision = handwritingRevision
        val sessionEpoch = epoch
        val runnable = Runnable {
            pendingHandwriting = null
            worker.execute {
                val result = runCatching {
                    // The recognizer is loaded from assets on first use and kept, and a load or
                    // recognition failure is captured in result rather than thrown.
                    val builtIn = handwritingRecognizer ?: assets.open(HandwritingRecognizer.ASSET)
                        .use { HandwritingRecognizer.load(it) }
                        .also { handwritingRecognizer = it }
                    builtIn.recognize(strokes)
                }
                val characters = result.getOrDefault(emptyList())
                // Labels add a reading after two spaces; they are only for display and stay in the
                // same order as the characters, so a bar index still matches
                // handwritingCandidates.
                val labeled = if (!prefs.handwritingPinyin) characters else runCatching {
                    val components = ComponentIndex.get(this)
                    characters.map { character ->
                        components.readingFor(character)?.let { "$character  $it" } ?: character
                    }
                }.getOrDefault(characters)
                main.post {
                    // Results are shown only if no newer strokes arrived, the session is the same
                    // and the pad is still visible.
                    if (sequenceRevision == handwritingRevision && sessionEpoch == epoch && handwritingActive()) {
                        // The unlabeled characters are stored, so selectCandidate commits the
                        // character without its reading.
                        handwritingCandidates = result.getOrDefault(emptyList())
                        if (handwritingCandidates.isEmpty()) {
                            // A failed load and an empty recognition result show different
                            // messages.
                            keyboard?.setHandwritingMessage(
                                if (result.isFailure) "手写数据暂不可用" else "未识别到汉字，可清除后重写")
                        } else {
                            keyboard?.fadeHandwriting()
                            floating?.show("", labeled, false)
                        }
                    }
                }
            }
        }
        pendingHandwriting = runnable
        main.postDelayed(runnable, prefs.inkDelay.toLong())
    }

    private fun table(): LocalInputTable {
        // The table code is the wubi table in wubi mode, the double scheme's table in pinyin mode
        // (local pinyin only happens with a scheme, so checkNotNull holds there), and the mode
        // name otherwise.
        val code = if (prefs.mode == "wubi") prefs.wubiTable
        else if (prefs.mode == "pinyin") checkNotNull(prefs.doubleScheme).tableMode(prefs.doubleNine)
        else prefs.mode
        // Returns the cached table when its mode matches, otherwise builds a new one and caches
        // it.
        tables?.takeIf { it.mode == code }?.let { return it }
        return LocalInputTable(this, code).also { tables = it }
    }

    private fun auxiliaryPinyin() =
        mixedPinyin ?: NativeEngine(
            NativeEngine.installData(this),
            null,
            false,
        ).also { mixedPinyin = it }

    private fun localWords(code: String, limit: Int, exactCount: Boolean = false): List<String> {
        // Non-wubi modes go straight to the table; in wubi mode the user lexicon comes first, then
        // the table, and the linked set keeps that order while dropping duplicates.
        if (code.isEmpty()) return emptyList()
        if (prefs.mode != "wubi") return table().candidates(code, limit)
        val wildcard = prefs.wubiWildcard
        val literalCode = WubiCommitPolicy.isCode(code, wildcard)
        val words = linkedSetOf<String>()
        // Only codes that WubiCommitPolicy accepts as codes are looked up in the lexicon and the
        // table.
        if (literalCode) {
            if (prefs.wubiUser) words += wubiUser.candidates(prefs.wubiTable, code, exactCount, wildcard)
            words += if (exactCount) table().exactCandidates(code, limit, wildcard)
                     else table().candidates(code, limit, wildcard)
        }
        // Mixed mode also offers the auxiliary pinyin engine's top candidates for plain letter codes.
        if (!exactCount && prefs.wubiMixed && code.length in 2..24 &&
            code.all { it in 'a'..'z' } && !(wildcard && code.contains('z'))) {
            // Mixed mode adds up to seven pinyin candidates for 2 to 24 lowercase letters, except
            // when wildcard is on and the code contains 'z'; exact-count lookups never include
            // them.
            val auxiliary = auxiliaryPinyin()
            auxiliary.step(2)
            code.forEach { auxiliary.step(0, checkNotNull(virtualKey(it))) }
            words += auxiliary.step().candidates.take(7)
        }
        // The merged set is cut to limit, so user and table words can push pinyin words out.
        return words.take(limit)
    }

    private fun localState(commit: String = ""): EngineState {
        // Asking for one more word than shown tells whether a next page exists: with localLimit
        // 20, 21 matches give more = true and 20 candidates.
        val words = localWords(localCode, localLimit + 1)
        return EngineState(commit, true, localCode, chinese, 0, words.size > localLimit, 0,
            words.take(localLimit))
    }
    private fun commitLocal(): String {
        // Commits the best match, or the typed letters themselves when nothing matches.
        val commit = localWords(localCode, 1).firstOrNull() ?: localCode
        localCode = ""
        localLimit = 20
        return commit
    }
    /**
     * Adds a typed letter to localCode and may commit on the way; in wubi mode the fifth-key and
     * unique-match rules decide whether a word is committed.
     */
    private fun typeLocal(text: String): Result {
        val letter = text.lowercase()
        var committed = ""
        if (prefs.mode == "wubi") {
            // With four letters already typed and the fifth-key option on, the first exact
            // candidate is the word a fifth key may commit.
            val selectedFifth = if (prefs.wubiFifth && localCode.length == 4) {
                localWords(localCode, 1, exactCount = true).firstOrNull()
            } else null
            // A non-null result is committed, and localCode is cleared so that the new letter
            // below starts the next code.
            val fifth = WubiCommitPolicy.fifth(localCode, letter, selectedFifth, prefs.wubiFifth, prefs.wubiWildcard)
            if (fifth != null) {
                localCode = ""
                committed = fifth
            } else if (!prefs.wubiMixed) {
                // Without mixed mode, letters beyond four or letters that are not valid codes are
                // ignored and the current state is returned unchanged.
                if (localCode.length >= 4 || !WubiCommitPolicy.isCode(letter, prefs.wubiWildcard)) {
                    return Result(localState())
                }
            }
        }
        // Letters past 64 characters are dropped, while the state is still recomputed.
        if (localCode.length < 64) localCode += letter
        localLimit = 20
        // With unique mode, a four-letter code is looked up with a limit of two exact candidates,
        // and WubiCommitPolicy.fourth decides whether the only match is committed at once.
        if (prefs.mode == "wubi" && prefs.wubiUnique && localCode.length == 4) {
            val second = localWords(localCode, 2, exactCount = true)
            WubiCommitPolicy.fourth(localCode, second, true)?.let { character ->
                localCode = ""
                return Result(localState(commit = committed + character))
            }
        }
        return Result(localState(commit = committed))
    }

    /**
     * Returns an engine key for digits, '.' and operators only inside special preedits, and only
     * without a double scheme and while the engine is in Chinese; otherwise null lets the
     * character be committed as is.
     */
    private fun extensionKey(engine: NativeEngine, text: String): Int? {
        val character = text.singleOrNull() ?: return null
        if (character !in "0123456789.-+*/" || prefs.doubleScheme != null) return null
        val state = engine.step()
        if (!state.chinese) return null
        // Without the calculator option, '+', '*' and '/' are never sent, and '-' only when the
        // preedit is exactly "v".
        if (!prefs.calculator && (character in "+*/" || character == '-' && state.preedit != "v")) return null
        // Digits extend a preedit of "u" followed by up to five hex digits: with preedit "u4e" and
        // '2', virtualKey('2') gives 50.
        if (prefs.unicodeMode && character.isDigit() && state.preedit.matches(Regex("u[0-9a-f]{0,5}"))) {
            return virtualKey(character)
        }
        // Inside a "v" preedit, digits, '.', '-' and '/' map through virtualKey, so '.' after
        // "v12" gives 190, while '+' and '*' use the two fixed codes.
        if (prefs.numberMode && state.preedit.matches(Regex("v[0-9.\\-+*/]*"))) {
            return when (character) {
                '+' -> 107
                '*' -> 106
                else -> virtualKey(character)
            }
        }
        return null
    }

    private fun typeText(raw: String, literal: Boolean, afterCommit: (() -> Unit)? = null) {
        // In Chinese full-width mode, printable ASCII is shifted to its full-width form.
        val text = if (literal && getFullWidth() && chinese && !secure && !ascii) {
            buildString {
                // Each character from 0x21 to 0x7E is moved by 0xFEE0, so '!' becomes U+FF01 and
                // 'A' becomes U+FF21; space and non-ASCII characters are kept.
                for (character in raw) append(
                    if (character.code in 0x21..0x7e) character + 0xFEE0 else character)
            }
        } else {
            raw
        }
        // Any typed text breaks a double-space sequence and drops the clipboard preview.
        lastSpaceAt = 0
        clipboardCandidate = null
        // Pairing applies only to literal keys without an afterCommit callback, so pastes, phrases
        // and newlines are never paired.
        val closing = if (!secure && !ascii && literal && afterCommit == null && prefs.pairedSymbols) {
            EditingRules.closingSymbol(text)
        } else null
        if (closing != null) {
            val local = localMode()
            // The pending composition is committed first, and the pair is inserted in after, once
            // that commit has reached the editor.
            submit {
                val committed = if (local && localCode.isNotEmpty()) commitLocal()
                    else it?.step(8)?.commit.orEmpty()
                Result(snapshot(it).copy(commit = committed, preedit = "", more = false,
                    candidates = emptyList()), { insertPair(text, closing) })
            }
            return
        }
        // Typing clears the handwriting pad before the text is handled.
        if (handwritingActive()) resetHandwriting()
        val bypassEngine = secure || ascii
        val local = localMode()
        submit { typeTextStep(literal, bypassEngine, local, text, afterCommit, it) }
    }

    // Engine step for typed text: multi-character text goes through an extension key when
    // one exists, single characters through their virtual key; everything else is committed as is.
    private fun typeTextStep(
        literal: Boolean,
        bypassEngine: Boolean,
        local: Boolean,
        text: String,
        afterCommit: (() -> Unit)?,
        engine: NativeEngine?,
    ): Result {
        // Extension keys are only checked for literal text outside bypassed and local input, and
        // only when an engine is present.
        val extension = if (literal && !bypassEngine && !local && engine != null) extensionKey(engine, text) else null
        // Typed text goes straight to the editor in secure or ASCII fields, or when it is literal
        // and has no extension key; otherwise it is fed to the engine key by key.
        val direct = bypassEngine || (literal && extension == null)
        // In local mode, letters go to typeLocal, while direct text commits the best local word
        // first and then the text, e.g. code "ab" plus "," commits the best match for "ab"
        // followed by ",".
        if (local && !direct) return typeLocal(text)
        if (local) {
            val pending = if (localCode.isNotEmpty()) commitLocal() else ""
            return Result(localState(pending + text), afterCommit = afterCommit)
        }
        if (!direct && engine != null) {
            // Only the first character is looked up; when it has no virtual key, such as a Han
            // character, pending text is flushed and the text is committed after it.
            val keyCode = extension ?: virtualKey(text.first())
            if (keyCode == null) {
                val commit = engine.step(8).commit
                return Result(snapshot(engine).copy(commit = commit + text))
            }
            val state = engine.step(0, keyCode)
            // When the engine consumed the key, its state is returned as is; otherwise the state
            // commit, any pending text and the text itself are committed in that order, and the
            // state shown is the one returned by step(11, keyCode).
            if (state.eaten) return Result(state)
            val commit = state.commit + engine.step(8).commit + text
            return Result(engine.step(11, keyCode).copy(commit = commit))
        }
        // In secure fields the engine is not asked for pending text; otherwise its pending commit
        // goes before the text, and preedit and candidates are cleared.
        val commit = if (secure) "" else engine?.step(8)?.commit.orEmpty()
        return Result(
            snapshot(engine).copy(
                commit = commit + text,
                preedit = "",
                more = false,
                candidates = emptyList(),
            ),
            afterCommit = afterCommit,
        )
    }

    /**
     * Runs on the main thread after the pending commit, inside one batch edit so the editor sees a
     * single change.
     */
    private fun insertPair(open: String, close: String) {
        val connection = currentInputConnection ?: return
        val selected = connection.getSelectedText(0)?.toString().orEmpty()
        connection.beginBatchEdit()
        try {
            // A selection is wrapped, e.g. "(" + "abc" + ")"; without one, the closing symbol is
            // committed with cursor position 0, so the cursor stays between the pair, as in "(|)".
            if (selected.isNotEmpty()) connection.commitText(open + selected + close, 1)
            else if (connection.commitText(open, 1)) connection.commitText(close, 0)
        } finally {
            connection.endBatchEdit()
        }
    }

    private fun glideEnglish(path: String) {
        // Glide typing applies only to English in normal text fields.
        if (chinese || secure || ascii) return
        // Shift state is captured on the main thread because the worker builds the word later:
        // with uppercase "hello" becomes "Hello", and with caps lock "HELLO".
        val uppercase = uppercase
        val capsLocked = capsLocked
        submit { engine ->
            val suggestion = englishDictionary().glide(path) ?: return@submit Result(snapshot(engine))
            val word = when {
                capsLocked -> suggestion.uppercase(Locale.ROOT)
                uppercase && suggestion.isNotEmpty() -> suggestion[0].uppercaseChar() + suggestion.substring(1)
                else -> suggestion
            }
            val commit = engine?.step(8)?.commit.orEmpty()
            // The word follows any pending engine commit, with a trailing space when
            // englishAutoSpace is on.
            Result(snapshot(engine).copy(commit = commit + word + if (prefs.englishAutoSpace) " " else ""))
        }
    }

    private fun englishDictionary(): EnglishCorrection {
        // Loaded once from assets on first use; the callers in this class reach it from worker
        // tasks.
        englishCorrection?.let { return it }
        return assets.open("EngineData/english.txt").bufferedReader().use(::EnglishCorrection)
            .also { englishCorrection = it }
    }

    /**
     * Returns null both when no correction exists and when loading or lookup fails.
     */
    private fun correctEnglish(word: String): String? = runCatching {
        englishDictionary().correction(word)
    }.getOrNull()

    private fun replaceEnglish(original: String, corrected: String) {
        val connection = currentInputConnection ?: return
        // The replacement happens only if the text before the cursor still equals the word read
        // earlier, so edits made in between are not overwritten.
        if (connection.getTextBeforeCursor(original.length, 0)?.toString() != original) return
        connection.beginBatchEdit()
        try {
            // The corrected word is committed only after the deletion succeeded.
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
            // Two space taps 1 to 350 ms apart qualify: taps at 1000 and 1200 give a delay of 200,
            // so the two characters before the cursor are checked; a previousTap of 0 means no
            // earlier space.
            if (delay in 1L..350L) connection.getTextBeforeCursor(2, 0) else null
        }
        // The previous space is deleted and replaced by "。" in Chinese or ". " in English; any
        // other case inserts a plain space.
        if (previous != null && EditingRules.canInsertPeriod(previous)) {
            connection.beginBatchEdit()
            try {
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
        // Clears the composition; when nothing was composed, the after step selects all text in
        // the field and commits an empty string.
        submit { engine ->
            val hadText = localCode.isNotEmpty() ||
                engine?.step()?.preedit?.isNotEmpty() == true
            // Local code and engine preedit are both cleared, whichever mode was active.
            localCode = ""
            localLimit = 20
            engine?.step(2)
            Result(
                snapshot(engine).copy(preedit = "", more = false, candidates = emptyList()),
                after = {
                    // Nothing was being composed: clear the whole field instead.
                    if (!hadText) currentInputConnection
                        ?.takeIf { it.performContextMenuAction(android.R.id.selectAll) }
                        ?.commitText("", 1)
                },
            )
        }
    }

    /**
     * Dispatches one keyboard action; most keys are handled and return, while LANG, ENTER and
     * SPACE fall through to actionResult and unknown keys are ignored.
     */
    fun action(key: String) {
        // The previous space time is saved before lastSpaceAt is overwritten, so only two
        // consecutive SPACE actions can form a period.
        val previousSpaceTime = lastSpaceAt
        val now = SystemClock.uptimeMillis()
        lastSpaceAt = if (key == "SPACE") now else 0L
        when (key) {
            "REFRESH_CANDIDATES" -> {
                showCandidates()
                return
            }
            "NEWLINE" -> {
                // Passing an afterCommit lambda, even an empty one, keeps the newline out of
                // paired-symbol handling.
                typeText("\n", true) {}
                return
            }
            "SCHEMES" -> {
                keyboard?.showChoices("输入方案", schemeChoices())
                return
            }
            "DEL" -> {
                // Delete removes the last local letter, sends key code 8 to the engine, or deletes
                // text directly; in the engine case the editor text is deleted only when the
                // engine did not consume the key.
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
                // With single-tap caps, every tap toggles caps lock and uppercase follows it;
                // otherwise a tap toggles uppercase, and a second tap within 350 ms of the
                // previous one while unlocked locks caps.
                val now = SystemClock.uptimeMillis()
                // Without single-tap caps lock, a quick double tap locks caps.
                capsLocked = if (prefs.capsSingleTap) !capsLocked
                    else !capsLocked && lastShift > 0L && now - lastShift < 350L
                // Example without single-tap caps: taps at 0 and 200 ms set uppercase, then lock
                // caps; a third tap unlocks and sets uppercase to false.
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
                // Symbols come from a whitespace-separated preference, with blanks and duplicates
                // removed and at most 24 kept.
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
        // Space, enter and language switch leave handwriting before the engine handles them.
        if (handwritingActive()) {
            resetHandwriting()
            floating?.dismiss()
        }
        val local = localMode()
        // Candidates without a composition are predictions after a commit, which the space key may
        // select.
        val onlyPredictions = composing.isEmpty() && candidates.entries.isNotEmpty()
        // For English space with correction on, the last word before the cursor is read on the
        // main thread; ENGLISH_WORD turns "say helo" into "helo", and a missing word gives null.
        val raw = if (key == "SPACE" && !secure && !ascii && !chinese &&
            prefs.englishCorrection && composing.isEmpty()
        ) currentInputConnection?.getTextBeforeCursor(25, 0)?.let { ENGLISH_WORD.find(it)?.value } else null
        submit { actionResult(key, local, onlyPredictions, raw, previousSpaceTime, now, it) }
    }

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
        // Space either picks a prediction, inserts a plain space, or ends the current composition,
        // depending on what is pending and the space preferences.
        if (key == "SPACE") {
            val state = snapshot(engine)
            val code = if (local) localCode else state.preedit
            // With nothing composed and predictions shown, space selects the first one; the engine
            // must exist here, otherwise checkNotNull throws and submit shows its error toast.
            if (!secure && !ascii && code.isEmpty() && predict &&
                prefs.spacePrediction && state.candidates.isNotEmpty()
            ) {
                checkNotNull(engine)
                return Result(afterPredictionSelection(engine.step(1, 0)))
            }
            // With nothing composed, the engine is reset, and the after step corrects the previous
            // English word before inserting the space so the space lands after the replacement.
            if (code.isEmpty()) {
                engine?.step(2)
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
            // With spaceSelect, the best candidate is committed and no space follows; without it
            // the raw code is committed and a space is added, so preedit "nihao" commits "nihao ".
            val commit = if (prefs.spaceSelect) {
                if (local) commitLocal() else engine?.step(8)?.commit ?: ""
            } else {
                localCode = ""
                localLimit = 20
                engine?.step(2)
                code
            }
            val committed = snapshot(engine).copy(commit = commit, preedit = "")
            // A previous tap of 0 keeps this space from turning into a period.
            val afterRender: (() -> Unit)? = if (!prefs.spaceSelect) {
                { insertSpace(0, tap) }
            } else {
                null
            }
            return Result(committed, afterRender)
        }
        // Enter and the language key commit any pending local or engine text first; secure fields
        // commit nothing from the engine.
        val commit = if (local && localCode.isNotEmpty()) {
            commitLocal()
        } else if (!secure) {
            engine?.step(8)?.commit ?: ""
        } else {
            ""
        }
        // The language key passes the state from step(3) on, and its chinese flag is the one
        // rendered and saved.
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
        // Enter's editor action and the saved language preference run after the pending text has
        // been committed.
        return Result(cleared, {
            if (key == "ENTER") performEnter()
            if (key == "LANG" && !secure && !ascii && prefs.rememberLanguage) {
                prefs.store.edit().putBoolean("lastChinese", state.chinese).apply()
            }
        })
    }

    private fun deletePreviousText() {
        val connection = currentInputConnection ?: return
        // In secure or ASCII fields one code point before the cursor is deleted.
        if (secure || ascii) {
            connection.deleteSurroundingTextInCodePoints(1, 0)
            return
        }
        val selected = connection.getSelectedText(0)
        // A selection is removed by committing an empty string over it.
        if (!selected.isNullOrEmpty()) {
            connection.commitText("", 1)
            return
        }
        // Up to 128 characters before the cursor are read so that the last grapheme cluster can be
        // measured.
        val before = connection.getTextBeforeCursor(128, 0)?.toString() ?: ""
        if (before.isEmpty()) {
            connection.deleteSurroundingTextInCodePoints(1, 0)
            return
        }
        // Remove a whole grapheme cluster rather than a single code unit.
        val length = GraphemeEditing.lastClusterLength(before)
        // The whole last cluster is removed, so an emoji written as several code units goes in one
        // press; a length of 0 deletes nothing.
        if (length > 0) connection.deleteSurroundingText(length, 0)
    }

    private fun afterPredictionSelection(state: EngineState): EngineState {
        // With continuous prediction the follow-up candidates stay visible; otherwise they are
        // cleared after a prediction is chosen.
        if (prefs.store.getBoolean("continuousPrediction", false)) return state
        return state.copy(more = false, candidates = emptyList())
    }

    /**
     * When regular candidates exist, bar index 0 is the first of them, the supplemental ones
     * follow, and then the rest: with 3 entries and 2 supplemental, the labels are e0, s0, s1, e1,
     * e2, and index 3 maps to entry 1.
     */
    fun selectCandidate(index: Int) {
        // Normal candidate selection commits the focused field.
        lastSpaceAt = 0
        // A clipboard preview takes precedence: index 0 pastes it and any other index only clears
        // it.
        clipboardCandidate?.let {
            clipboardCandidate = null
            if (index == 0) return pasteText(it)
            return
        }
        // Handwriting results are committed straight to the editor; the pad is cleared only if the
        // commit succeeded.
        if (handwritingActive()) {
            val text = handwritingCandidates.getOrNull(index) ?: return
            val connection = currentInputConnection ?: return
            if (!connection.commitText(text, 1)) return
            resetHandwriting()
            floating?.dismiss()
            return
        }
        val supplemental = supplementalCandidates()
        // Supplemental candidates start at index 1 when regular candidates exist and at 0 when
        // there are none.
        val cache = if (candidates.entries.isEmpty()) 0 else 1
        if (index in cache until cache + supplemental.size) {
            val text = supplemental[index - cache].text
            val preedit = composing
            // The preedit is captured on the main thread so the worker can check that the engine
            // still holds the same composition.
            submit { selectSupplementalResult(preedit, text, it) }
            return
        }
        val entryIndex = if (index >= cache + supplemental.size) index - supplemental.size else index
        val entry = candidates.entries.getOrNull(entryIndex) ?: return
        val local = localMode()
        val preedit = composing
        submit { selectEntryResult(local, entry, preedit, it) }
    }

    /**
     * Commits a supplemental candidate in place of the composition; if the engine's preedit
     * changed since the tap, check throws and submit shows its error toast instead of committing.
     */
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

    /**
     * Commits a regular candidate: local mode takes the entry text directly, while the engine path
     * first checks the preedit, the page and the text at the entry's index, so a changed list
     * throws rather than committing something else.
     */
    private fun selectEntryResult(
        local: Boolean,
        entry: CandidateEntry,
        preedit: String,
        engine: NativeEngine?,
    ): Result {
        if (local) {
            // Wubi selections are recorded in the user lexicon under the matching code, but only
            // when learning is on and the session is not private.
            if (prefs.mode == "wubi" && prefs.wubiUser && prefs.learn && !privateSession) {
                table().matchingCode(entry.text, localCode, prefs.wubiWildcard)
                    ?.let { wubiUser.record(prefs.wubiTable, it, entry.text) }
            }
            localCode = ""
            return Result(localState(entry.text))
        }
        checkNotNull(engine)
        check(engine.step().preedit == preedit)
        check(engine.move(entry.page))
        check(engine.step().candidates.getOrNull(entry.index) == entry.text)
        var reduced = engine.step(1, entry.index)
        // An empty preedit means a prediction was chosen, so the prediction setting decides
        // whether candidates stay.
        if (preedit.isEmpty()) reduced = afterPredictionSelection(reduced)
        // Phrase-send presses enter after the commit when a stored phrase line "key<TAB>value" has
        // the preedit without apostrophes as its key and the committed text as its value; a value
        // with the two characters backslash and n matches a newline.
        val words = prefs.phrases &&
            prefs.phraseSend &&
            !privateSession &&
            preedit.isNotEmpty() &&
            UserDataBackup(File(filesDir, "UserData")).phrases().any {
                val fields = it.split('\t', limit = 2)
                fields.size == 2 && fields[0] == preedit.replace("'", "") && fields[1].replace("\\n", "\n") == reduced.commit
            }
        // English words made only of ASCII letters and apostrophes get a trailing space when
        // englishAutoSpace is on.
        if (!reduced.chinese && prefs.englishAutoSpace && reduced.commit.isNotEmpty() && reduced.commit.all { it in 'a'..'z' || it in 'A'..'Z' || it == '\'' }) {
            reduced = reduced.copy(commit = reduced.commit + " ")
        }
        // performEnter is passed as afterCommit, so it runs only if the commit succeeded.
        return Result(reduced, null, if (words) ::performEnter else null)
    }

    fun moreCandidates() {
        // Secure fields, handwriting and a missing next page are ignored, as is a request while
        // one is already running.
        if (loadingMore || !candidates.hasMore || secure || handwritingActive()) return
        loadingMore = true
        // The counters are copied into local values that shadow the fields, so the posted check
        // compares them against this.epoch and this.revision.
        val epoch = epoch
        val revision = revision
        val local = localMode()
        val next = candidates.lastPage + 1
        worker.execute {
            val extended = runCatching {
                if (local) {
                    // Local mode grows the limit by 40 and recomputes the whole list, e.g. from 20
                    // to 60, which then replaces the cached list.
                    localLimit += 40
                    localState()
                } else {
                    val engine = checkNotNull(engine)
                    // The engine is moved to the next page only to read it and is moved back in
                    // finally, so its page is unchanged for later selections.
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
                loadingMore = false
                // Results are dropped when the session or the composition changed meanwhile, or
                // when loading failed; loadingMore is cleared in every case.
                if (epoch != this.epoch || revision != this.revision || extended == null) return@post
                if (local) candidates.replace(0, extended.candidates, extended.more)
                else candidates.append(extended.page, extended.candidates, extended.more)
                // New annotations are merged into the existing map, so labels for earlier pages
                // are kept.
                displayAnnotations += annotations
                showCandidates(appending = true)
            }
        }
    }

    // Keep one canonical visible value for this composition
    private fun render(state: EngineState) {
        // Updates the editor preedit, the cached candidates, the bar and the shift state from an
        // engine state on the main thread.
        val connection = currentInputConnection ?: return
        chinese = state.chinese
        loadingMore = false
        // The composing span is emptied and finished only when a composition existed before and
        // the new state has none.
        if (!secure && prefs.inlinePreedit) {
            when {
                state.preedit.isNotEmpty() -> connection.setComposingText(
                    displayPreedit(state.preedit),
                    1,
                )
                composing.isNotEmpty() -> {
                    connection.setComposingText("", 1)
                    connection.finishComposingText()
                }
            }
        }
        // composing is updated after the inline-preedit check, because that check compares against
        // the previous composition.
        composing = state.preedit
        candidates.replace(state.page, state.candidates, state.more)
        showCandidates()
        // Unless caps lock is on, English input is capitalised when the editor reports sentence
        // caps at the cursor and autoCaps is enabled.
        if (!capsLocked) uppercase = !chinese && prefs.autoCaps && !ascii &&
            connection.getCursorCapsMode(TextUtils.CAP_MODE_SENTENCES) != 0
        updateKeyboard()
    }

    private fun displayPreedit(code: String): String {
        // With segmentation, apostrophes are kept; otherwise "ni'hao" is shown as "nihao".
        if (prefs.segmentation) return code
        return code.replace("'", "")
    }

    private fun supplementalCandidates(): List<SupplementalCandidate> {
        if (symbols.isEmpty() && components.isEmpty() && assisted.isEmpty()) return emptyList()
        // Order is symbols, then assisted matches, then components; each text already among the
        // regular candidates or listed earlier is skipped.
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
                // Only the part of a component reading before the first comma is shown, e.g.
                // "mu,lin" shows "mu".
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


    private fun candidateLabels(): List<String> {
        // Annotated candidates show their code after two spaces, e.g. a candidate with code "abcd"
        // is shown with "  abcd" appended.
        val labels = candidates.entries.map { entry ->
            displayAnnotations[entry.text]?.let { "${entry.text}  $it" } ?: entry.text
        }.toMutableList()
        // Supplemental candidates go right after the first regular candidate, if there is one.
        labels.addAll(if (labels.isNotEmpty()) 1 else 0, supplementalCandidates().map { it.label })
        return labels
    }

    private fun showCandidates(appending: Boolean = false) {
        clipboardCandidate = null
        // The bar is hidden in secure fields and while the content panel is open.
        if (secure || keyboard?.isContentPanelOpen == true) {
            floating?.dismiss()
            return
        }
        // Nothing composed and no candidates means the bar shows the clipboard preview, or is
        // dismissed.
        if (candidates.entries.isEmpty() && composing.isEmpty()) {
            showIdleClipboard()
            return
        }
        val floating = floating ?: return
        // The preedit appears in the bar only when it is not shown inline in the editor.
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
        // Clips marked sensitive by the clipboard description extras, and empty clips, are
        // ignored.
        if (clip.description.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true || clip.itemCount == 0) return null
        // Only the first item's text is used, cut to 2,000 characters; blank text gives null.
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
        // The label flattens newlines and shows at most 48 characters.
        val labels = preview?.let { listOf("粘贴 ${it.replace('\n', ' ').take(48)}") }
        val floating = floating
        if (labels == null) floating?.dismiss()
        else floating?.show("", labels, false)
    }

    private fun pasteText(text: String, onCommit: (() -> Unit)? = null) {
        if (!prefs.clipboardEnabled || secure || ascii) return
        // The paste goes through typeText with an afterCommit callback, so it commits any pending
        // composition first and the follow-up actions run only if the commit succeeded.
        typeText(text, true) {
            onCommit?.invoke()
            if (prefs.pasteReturn) keyboard?.resetPage()
            if (prefs.pasteSend) performSendIfAvailable()
        }
    }

    private fun performSendIfAvailable() {
        val info = currentInputEditorInfo ?: return
        val action = info.imeOptions and EditorInfo.IME_MASK_ACTION
        // The send action runs only when the editor's action is SEND and the no-enter-action flag
        // is absent.
        if (action != EditorInfo.IME_ACTION_SEND || (info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) return
        currentInputConnection?.performEditorAction(EditorInfo.IME_ACTION_SEND)
    }

    private fun updateKeyboard(force: Boolean = false) {
        val keyboard = keyboard ?: return
        val info = currentInputEditorInfo
        // The enter key label follows the editor action, with a newline label for every other
        // action.
        val action = when (info?.imeOptions?.and(EditorInfo.IME_MASK_ACTION)) {
            EditorInfo.IME_ACTION_GO -> "前往"
            EditorInfo.IME_ACTION_SEARCH -> "搜索"
            EditorInfo.IME_ACTION_SEND -> "发送"
            EditorInfo.IME_ACTION_NEXT -> "下一项"
            EditorInfo.IME_ACTION_DONE -> "完成"
            else -> "换行"
        }
        // Shortcuts and emoji history are disabled for secure and ASCII fields and for fields that
        // ask for no personalized learning.
        val shortcutsAllowed = !secure && !ascii &&
            ((currentInputEditorInfo?.imeOptions ?: 0) and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) == 0
        // Each of these values is compared before assignment, so a full rebuild happens only on a
        // real change or when force is set.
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
        // Number, phone and date-time input classes mark the editor as numeric.
        keyboard.numericEditor = currentInputEditorInfo?.inputType?.and(InputType.TYPE_MASK_CLASS)?.let {
            it == InputType.TYPE_CLASS_NUMBER || it == InputType.TYPE_CLASS_PHONE || it == InputType.TYPE_CLASS_DATETIME
        } ?: false
        keyboard.shortcutsAllowed = shortcutsAllowed
        keyboard.recordEmojiHistory = !secure &&
            currentInputEditorInfo?.imeOptions?.and(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) == 0
        // Layout is requested on every call, even when no rebuild follows.
        keyboard.requestLayout()
        keyboard.setCompositionActive(!secure && composing.isNotEmpty())
        if (changed || force) keyboard.rebuild()
    }

    private fun performEnter() {
        val info = currentInputEditorInfo ?: return
        val action = info.imeOptions and EditorInfo.IME_MASK_ACTION
        // Fields with the no-enter-action flag, or with no action, get a newline; any other
        // action, such as search, is performed instead.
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
                // Intensity 0.5 gives amplitude 127; values are clamped to 1..255 so a tiny
                // intensity still vibrates.
                val amplitude = (prefs.intensity * 255).toInt().coerceIn(1, 255)
                val duration = 12L
                vibrator.vibrate(VibrationEffect.createOneShot(duration, amplitude))
            }
        }
    }

    /**
     * Each phrase line contributes the text after its first tab; lines without a tab or with a
     * blank value are skipped, escaped newlines are restored, and duplicates are removed before
     * limiting.
     */
    private fun phraseValues(limit: Int): List<String> =
        UserDataBackup(File(filesDir, "UserData")).phrases()
            .mapNotNull { it.substringAfter('\t', "").takeIf(String::isNotBlank)?.replace("\\n", "\n") }
            .distinct()
            .take(limit)

    private fun pastePhrase(phrase: String) {
        // Phrases are not inserted in secure, ASCII or private editors, or when phrases are turned
        // off.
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
        // The same key stops dictation when it is running.
        if (voice.active) {
            voice.stop()
            return
        }
        // Without microphone permission a toast is shown and the input settings page is opened.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "请先在输入偏好中授权麦克风", Toast.LENGTH_SHORT).show()
            openSettings("Input")
            return
        }
        val sessionEpoch = epoch
        val anchor = keyboard ?: return
        // The recognition language follows the current Chinese or English state.
        voice.openPanel(anchor, if (chinese) "zh-CN" else "en-US") { text ->
            if (sessionEpoch != epoch || !isInputViewShown || secure || ascii || !prefs.voiceInput) return@openPanel
            typeText(text, true)
        }
    }

    private fun showContentPanel(tab: KeyboardView.ContentTab) {
        if (secure || ascii || clipboardSync.privateEditor) return
        floating?.dismiss()
        // The panel asks for a tab's choices when that tab is shown, so clipboard and phrase lists
        // are built fresh each time.
        keyboard?.showContentPanel(tab) {
            when (it) {
                KeyboardView.ContentTab.Clipboard -> clipboardChoices()
                KeyboardView.ContentTab.Phrases -> phraseChoices()
            }
        }
    }

    /**
     * Disabled or empty phrase lists show a single entry that opens the phrase settings.
     */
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
        // Handwriting is only offered in fields where handwritingActive could be true.
        if (!secure && !ascii) add(KeyboardView.MenuChoice("手写") { changeMode("handwriting") })
    }

    private fun showMenu() {
        val keyboard = keyboard ?: return
        keyboard.showQuickMenu(::quickCards)
    }

    private fun getFullWidth() = prefs.store.getBoolean("fullWidth", false)
    fun quickCards(): List<QuickCard> = buildList {
        // Secure and ASCII fields only get the last four cards.
        if (!secure && !ascii) {
            val traditional = prefs.traditional
            add(QuickCard("繁体输入", R.drawable.ic_quick_script, traditional) { setTraditional(!prefs.traditional) })
            val handLabel = when (prefs.handLayout) { 1 -> "单手 · 左"; 2 -> "单手 · 右"; else -> "单手模式" }
            // Each tap cycles the hand layout 0, 1, 2, then back to 0.
            add(QuickCard(handLabel, R.drawable.ic_quick_onehand, prefs.handLayout != 0) { prefs.handLayout = (prefs.handLayout + 1) % 3; keyboard?.requestLayout() })
            if (!clipboardSync.privateEditor) {
                if (prefs.clipboardEnabled) add(QuickCard("剪贴板", R.drawable.ic_menu_clipboard) { showClipboard() })
                if (prefs.phrases) add(QuickCard("常用语", R.drawable.ic_app_words) { showPhrases() })
            }
            add(QuickCard("部件查字", R.drawable.ic_app_components, prefs.componentLookup) { prefs.componentLookup = !prefs.componentLookup })
            if (prefs.voiceInput) {
                val listening = voice.active
                val label = if (listening) "结束听写" else "语音输入"
                add(QuickCard(label, R.drawable.ic_menu_mic) { keyboard?.resetPage(); startVoice() })
            }
            add(QuickCard("全角", R.drawable.ic_quick_fullwidth, getFullWidth()) { prefs.store.edit().putBoolean("fullWidth", !getFullWidth()).apply() })
            add(QuickCard("键盘布局", R.drawable.ic_quick_layout) { keyboard?.showChoices("键盘布局", layoutChoices()) })
            add(QuickCard("外观主题", R.drawable.ic_app_look) { openSettings("Look") })
            add(QuickCard("手势定制", R.drawable.ic_app_gesture) { openSettings("Gestures") })
        }
        // The system input method picker is always available.
        add(QuickCard("切换键盘", R.drawable.ic_menu_globe) { getSystemService(InputMethodManager::class.java).showInputMethodPicker() })
        add(QuickCard("输入偏好", R.drawable.ic_app_input) { openSettings("Input") })
        add(QuickCard("按键与触感", R.drawable.ic_app_keys) { openSettings("Keys") })
        add(QuickCard("全部设置", R.drawable.ic_quick_settings) { openSettings("Home") })
    }
    // Stores the setting, then writes it into the engine's config.ini in the background and reloads it.
    private fun setTraditional(value: Boolean) {
        // The preference is stored at once on the main thread; the config file is rewritten later
        // on the worker.
        prefs.traditional = value
        val configFile = File(filesDir, "UserData/config.ini")
        worker.execute {
            try {
                configFile.parentFile?.mkdirs()
                // A missing config file starts as a single "[input]" line.
                val lines = if (configFile.exists()) configFile.readLines().toMutableList() else mutableListOf("[input]")
                // An existing traditional line is replaced; otherwise the line is inserted right
                // after the "[input]" header, or at the top when there is no header, so
                // ["[input]", "x=1"] becomes ["[input]", "traditional=true", "x=1"].
                val index = lines.indexOfFirst { it.trim().startsWith("traditional=") }
                if (index >= 0) lines[index] = "traditional=$value"
                else lines.add(lines.indexOfFirst { it.trim() == "[input]" }.let { if (it >= 0) it + 1 else 0 }.coerceAtLeast(0), "traditional=$value")
                UserDataBackup.writeAtomic(configFile, lines.joinToString("\n") + "\n")
                // The rewritten file is passed to the engine in the same worker task, so later
                // tasks see the new setting.
                engine?.step(9, argument = configFile.path)
            } catch (e: Throwable) {
                // Failures while updating the config are ignored.
            }
        }
    }

    private fun languageChoices(): List<KeyboardView.MenuChoice> = buildList {
        if (!secure && !ascii) {
            // The check mark reflects both the current language and the traditional preference.
            add(KeyboardView.MenuChoice("${if (chinese && !prefs.traditional) "✓ " else ""}简体中文") { chooseLanguage(true, false) })
            add(KeyboardView.MenuChoice("${if (chinese && prefs.traditional) "✓ " else ""}繁體中文") { chooseLanguage(true, true) })
        }
        add(KeyboardView.MenuChoice("${if (!chinese || ascii) "✓ " else ""}English") { chooseLanguage(false, prefs.traditional) })
        if (!secure && !ascii) addAll(schemeChoices())
    }
    private fun chooseLanguage(toChinese: Boolean, traditional: Boolean) {
        // The traditional setting changes first; the language key is pressed only if the target
        // differs from the current language and the field is not ASCII.
        if (traditional != prefs.traditional) setTraditional(traditional)
        if (toChinese != (chinese && !ascii) && !ascii) action("LANG")
    }
    private fun layoutChoices(): List<KeyboardView.MenuChoice> = buildList {
        // The layout style preference also triggers the appearance listener, which rebuilds the
        // keyboard.
        val simple = prefs.store.getString("layoutStyle", "default") == "simple"
        add(KeyboardView.MenuChoice("${if (prefs.mode == "pinyin" && !simple) "✓ " else ""}26 键 · 默认") { prefs.store.edit().putString("layoutStyle", "default").apply(); changeMode("pinyin") })
        add(KeyboardView.MenuChoice("${if (prefs.mode == "pinyin" && simple) "✓ " else ""}26 键 · 简洁") { prefs.store.edit().putString("layoutStyle", "simple").apply(); changeMode("pinyin") })
        add(KeyboardView.MenuChoice("${if (prefs.mode == "nineKey") "✓ " else ""}拼音九宫格") { changeMode("nineKey") })
        add(KeyboardView.MenuChoice("${if (prefs.mode == "stroke") "✓ " else ""}笔画") { changeMode("stroke") })
        add(KeyboardView.MenuChoice("${if (prefs.mode == "wubi") "✓ " else ""}五笔") { changeMode("wubi") })
        if (!secure && !ascii) add(KeyboardView.MenuChoice("${if (prefs.mode == "handwriting") "✓ " else ""}手写") { changeMode("handwriting") })
    }
    /**
     * A service context needs NEW_TASK to start an activity; CLEAR_TOP and SINGLE_TOP bring an
     * existing settings activity to the front and hand it the page extra.
     */
    private fun openSettings(page: String) = startActivity(Intent(this, MainActivity::class.java).putExtra("com.alvarex.ime.PAGE", page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))

    private fun changeMode(mode: String) {
        // localMode and the previous mode are read before the switch, because prefs.mode only
        // changes in the after step on the main thread.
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
            // Switching to handwriting runs step(3) when the engine reports English, and the
            // rendered state is marked Chinese either way.
            val engineState = if (mode == "handwriting" && engine != null && !engine.step().chinese) {
                engine.step(3)
            } else {
                snapshot(engine)
            }
            val state = engineState.copy(
                commit = toCommit,
                preedit = "",
                chinese = mode == "handwriting" || engineState.chinese,
                more = false,
                candidates = emptyList(),
            )
            // The mode is stored on the main thread after the pending text has been committed;
            // entering handwriting remembers the mode to return to.
            Result(state, after = {
                if (mode == "handwriting" && previousMode != "handwriting") {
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
        // The current clip comes first, followed by the session history, with duplicates removed
        // and at most 20 kept.
        val latest = runCatching { clipboardText() }.getOrNull()
        val recentLocal = (listOfNotNull(latest) + clipboardHistory).distinct().take(20)
        // Synced items are listed only when sync is enabled, at most 12.
        val synced = if (clipboardSync.enabled) clipboardSync.history.take(12) else emptyList()
        val choices = mutableListOf<KeyboardView.MenuChoice>()
        if (recentLocal.isEmpty() && synced.isEmpty()) {
            choices += KeyboardView.MenuChoice("剪贴板暂无文本 · 刷新", action = { showClipboard() })
        }
        recentLocal.forEach { text ->
            if (prefs.clipboardExtract) {
                // With extraction on, the key contents of each text are offered as separate paste
                // entries ahead of the full text.
                EditingRules.keyContents(text).forEach { content ->
                    choices += KeyboardView.MenuChoice("粘贴 ${content.take(48)}", action = { pasteText(content) })
                }
            }
            // Pasting a local entry moves it to the front of the session history, which is capped
            // at 20.
            choices += KeyboardView.MenuChoice(text.take(160), action = {
                clipboardHistory.remove(text)
                clipboardHistory.add(0, text)
                if (clipboardHistory.size > 20) clipboardHistory.removeAt(20)
                pasteText(text)
            })
        }
        // Synced items are hidden in private editors and checked again when tapped; markTaken runs
        // only after the paste committed.
        if (!clipboardSync.privateEditor) {
            synced.forEach { item ->
                val text = item.event.text
                choices += KeyboardView.MenuChoice("来自其他设备 · ${text.replace('\n', ' ').take(40)}", action = {
                    if (clipboardSync.enabled && !clipboardSync.privateEditor) pasteText(text) { clipboardSync.markTaken(item) }
                })
            }
        }
        // The clear entry only appears when the session history has entries, and it reopens the
        // list afterwards.
        if (clipboardHistory.isNotEmpty()) choices += KeyboardView.MenuChoice("清空本次记录", action = { clipboardHistory.clear(); showClipboard() })
        return choices
    }

    /**
     * The keyboard never switches to fullscreen extract mode.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false

    /**
     * The input view is shown even when the system would otherwise hide it.
     */
    override fun onEvaluateInputViewShown(): Boolean = true


    /**
     * label is what the bar shows, while text is what gets committed; without a label both are the
     * same.
     */
    private data class SupplementalCandidate(val text: String, val label: String = text)
    /**
     * after runs on the main thread after the state is handled in submit; afterCommit runs only
     * when the commit succeeded.
     */
    private data class Result(
        val state: EngineState,
        val after: (() -> Unit)? = null,
        val afterCommit: (() -> Unit)? = null,
    )

    companion object {
        /**
         * Matches 3 to 24 ASCII letters at the end of the text that are not preceded by another
         * letter, e.g. "helo" in "say helo".
         */
        private val ENGLISH_WORD = Regex("(?<![a-zA-Z])[a-zA-Z]{3,24}$")
        /**
         * Text password, visible password and web password variations count, as does the number
         * password variation; other classes never do.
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

        // Numbers, phone numbers, dates, URIs, email addresses and email subjects, plus every
        // password type, force ASCII input.
        fun requiresAscii(type: Int) = isPassword(type) || (type and InputType.TYPE_MASK_CLASS).let { cls ->
            cls in listOf(
                InputType.TYPE_CLASS_NUMBER,
                InputType.TYPE_CLASS_PHONE,
                InputType.TYPE_CLASS_DATETIME,
            ) || cls == InputType.TYPE_CLASS_TEXT && (type and InputType.TYPE_MASK_VARIATION) in listOf(
                InputType.TYPE_TEXT_VARIATION_URI,
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT,
            )
        }

        // Windows virtual-key codes: letters and digits map to their ASCII codes,
        // punctuation to the VK_OEM_* values.
        fun virtualKey(c: Char): Int? = when {
            // 'a' maps to 65 and '5' to 53; only ASCII letters are uppercased, and characters not
            // in the table, such as '!' or a Han character, give null.
            c.isLetter() && c.code < 128 -> c.uppercaseChar().code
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
