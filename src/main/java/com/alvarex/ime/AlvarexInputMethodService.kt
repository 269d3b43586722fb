package com.alvarex.ime

import android.content.ClipboardManager
import android.content.SharedPreferences
import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import java.io.File
import java.util.concurrent.Executors
import kotlin.math.abs

class AlvarexInputMethodService : InputMethodService() {
    private var engine: NativeEngine? = null
    private lateinit var prefs: KeyboardPreferences
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private val refreshAppearance = Runnable {
        keyboard?.closePopups()
        updateKeyboard(true)
        if (isInputViewShown) showCandidates(true)
    }
    /**
     * Held in a field because SharedPreferences keeps only weak references to its listeners.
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
            // Removing before posting collapses a burst of preference changes into a single
            // refresh.
            main.removeCallbacks(refreshAppearance)
            main.post(refreshAppearance)
        }
    }
    private var engineFailure = false
    private var keyboard: KeyboardView? = null
    private var floating: FloatingCandidates? = null
    private var composing = ""
    private var chinese = true
    private var ascii = false
    private var epoch = 0L
    private var revision = 0L
    private var handwritingRevision = 0L
    private val candidates = CandidateCache()
    private var loadingMore = false
    private var localCode = ""
    private var localLimit = 20
    private var components = emptyList<ComponentMatch>()
    private var symbols = emptyList<String>()
    private var assisted = emptyList<SupplementalCandidate>()
    private val pinyinAssist by lazy { assets.open("Components/pinyin-syllables.txt").bufferedReader().use { PinyinAssist(it.readLines().toSet()) } }
    private val pinyinSymbols by lazy { assets.open("EngineData/symbols.txt").bufferedReader().use { it.useLines(PinyinSymbols::read) } }
    private var displayAnnotations: Map<String, String> = emptyMap()
    private val wubiUser by lazy { WubiUserLexicon(this) }
    /**
     * Component codes are 4 to 24 characters drawn from lowercase letters and apostrophes.
     */
    private val componentCode = Regex("[a-z']{4,24}")
    private var previousTypedMode = "pinyin"
    private var tables: LocalInputTable? = null
    private var reverseWubi: LocalInputTable? = null
    private var englishCorrection: EnglishCorrection? = null
    private var mixedPinyin: NativeEngine? = null
    private val clipboardHistory = mutableListOf<String>()
    private var clipboardCandidate: String? = null
    private var secure = false
    private var uppercase = false
    private var capsLocked = false
    private var lastShift = 0L
    // Startup language last applied to the current engine; null after the engine is recreated.
    private var startupChinese: Boolean? = null
    private var privateSession = false
    private var lastSpaceAt = 0L
    private var handwritingRecognizer: HandwritingRecognizer? = null
    private var handwritingCandidates = emptyList<String>()
    private var pendingHandwriting: Runnable? = null
    private lateinit var clipboardSync: ClipboardSync
    // Shows the clipboard preview when the clipboard changes while the keyboard is idle.
    private val clipboardListener = ClipboardManager.OnPrimaryClipChangedListener {
        if (isInputViewShown && composing.isEmpty() && candidates.entries.isEmpty()) showIdleClipboard()
    }
    private val voice by lazy { VoiceController(this) }

    override fun onCreate() {
        super.onCreate()
        prefs = KeyboardPreferences(this)
        prefs.store.registerOnSharedPreferenceChangeListener(appearanceListener)
        clipboardSync = ClipboardSync.get(this)
        clipboardSync.setIme(true)
    }
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        main.removeCallbacks(refreshAppearance)
        main.post(refreshAppearance)
    }

    override fun onCreateInputView(): View = KeyboardView(this, prefs).also { view ->
        keyboard = view
        view.onText = ::handleText
        view.onAction = ::specialKey
        view.onGlide = ::glide
        view.onHandwriting = ::strokeFinished
        view.onCursor = { direction -> submit { current ->
            // Commits pending input before the cursor moves.
            val commit = if (localCode.isNotEmpty()) commitLocal() else current?.step(8)?.commit.orEmpty()
            Result(snapshot(current).copy(commit = commit), {
                val input = currentInputConnection
                val key = if (direction < 0) KeyEvent.KEYCODE_DPAD_LEFT else KeyEvent.KEYCODE_DPAD_RIGHT
                // At most 16 key events per gesture; a negative direction moves left, e.g. -40
                // sends 16 left presses.
                repeat(abs(direction).coerceAtMost(16)) {
                    input?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
                    input?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
                }
            })
        } }
        view.onFeedback = { feedback() }
        floating = FloatingCandidates(this, { keyboard }, prefs).also {
            it.onSelect = ::chooseCandidate
            it.onMore = ::loadMore
        }
        updateKeyboard(true)
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        val type = attribute?.inputType ?: 0
        if (prefs.voiceInput) voice.close()
        epoch++; revision++; composing = ""; loadingMore = false
        candidates.replace(0, emptyList(), false)
        components = emptyList()
        symbols = emptyList()
        assisted = emptyList()
        displayAnnotations = emptyMap()
        clipboardCandidate = null
        lastSpaceAt = 0L
        resetHandwriting()
        secure = Companion.isPassword(type)
        ascii = secure || Companion.requiresAscii(type)
        floating?.dismiss(); keyboard?.closePopups(); uppercase = false; capsLocked = false
        val currentEpoch = epoch
        // A field is private when it is a password or the editor sets
        // IME_FLAG_NO_PERSONALIZED_LEARNING; private fields never load phrases or touch the
        // UserData directory.
        val privateField = secure || ((attribute?.imeOptions ?: 0) and EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING) != 0
        clipboardSync.setPrivateEditor(privateField)
        val noLearning = privateField || !prefs.learn
        val startMode = when {
            // ASCII-only fields yield null, which leaves the engine's language unchanged.
            ascii -> null
            // Handwriting mode always starts in Chinese, whatever the remembered language is.
            prefs.mode == "handwriting" -> true
            prefs.rememberLanguage -> prefs.store.getBoolean("lastChinese", prefs.startChinese)
            else -> prefs.startChinese
        }
        // Read here on the main thread and handed to the worker as a plain string; at most 64
        // characters, and empty whenever learning or document context is off.
        val context = if (noLearning || !prefs.documentContext) "" else currentInputConnection?.getTextBeforeCursor(64, 0)?.toString().orEmpty()
        // A single-thread executor runs tasks in submission order, so the engine is set up before
        // any later task for this field reads it.
        worker.execute {
            // Reset input/page state before showing a keyboard for another field.
            localCode = ""
            localLimit = 20
            try {
                val current = engine
                // The engine is rebuilt when none exists, when the field switches between private
                // and normal, or when its user data is stale; a private engine gets no user-data
                // directory.
                if (current == null || privateSession != privateField || !current.isUserDataCurrent()) {
                    engine?.close()
                    startupChinese = null
                    privateSession = privateField
                    engine = NativeEngine(NativeEngine.installData(this), if (privateField) null else File(filesDir, "UserData").also(File::mkdirs), !noLearning)
                }
                engine?.step(2)
                val config = File(filesDir, "UserData/config.ini").takeIf(File::exists)
                config?.let { engine?.step(9, text = it.path) }
                if (!privateField && File(filesDir, "UserData/phrases.txt").exists()) {
                    engine?.step(12)
                }
                // Applied once per engine: the language is toggled only when it differs from the
                // start mode, so refocusing a field keeps a language the user switched manually.
                if (startMode != null && startupChinese != startMode) {
                    if (engine?.step()?.chinese != startMode) engine?.step(3)
                    startupChinese = startMode
                }
                engine?.step(7, text = context)
                engineFailure = false
                val state = snapshot(engine)
                main.post {
                    // onStartInput and onFinishInput both bump epoch, so a result from a worker
                    // task for an earlier field is dropped instead of overwriting the current
                    // keyboard.
                    if (epoch == currentEpoch) {
                        chinese = state.chinese
                        updateKeyboard(true)
                    }
                }
            } catch (_: Throwable) {
                // Flags the failure instead of crashing; the toast is shown only if the same field
                // is still active.
                engineFailure = true
                main.post { if (epoch == currentEpoch) Toast.makeText(this, "输入引擎暂不可用，请重新打开键盘", Toast.LENGTH_LONG).show() }
            }
        }
        updateKeyboard(true)
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        // Removing first keeps a repeated onStartInputView from registering the listener twice.
        getSystemService(ClipboardManager::class.java).removePrimaryClipChangedListener(clipboardListener)
        if (prefs.clipboardEnabled && prefs.clipboardPreview && !secure) {
            getSystemService(ClipboardManager::class.java).addPrimaryClipChangedListener(clipboardListener)
            // Posted so the preview runs after this callback, and only while nothing is being
            // composed.
            keyboard?.post { if (isInputViewShown && composing.isEmpty() && candidates.entries.isEmpty()) showIdleClipboard() }
        }
        updateKeyboard(true)
        keyboard?.resetPage()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        getSystemService(ClipboardManager::class.java).removePrimaryClipChangedListener(clipboardListener)
        if (prefs.voiceInput) voice.close()
        keyboard?.closePopups()
        floating?.dismiss()
        super.onFinishInputView(finishingInput)
    }

    override fun onFinishInput() {
        // Invalidates in-flight work for the field being left, and cancels any pending handwriting
        // recognition.
        revision++
        epoch++
        pendingHandwriting?.let(main::removeCallbacks); pendingHandwriting = null; resetHandwriting()
        keyboard?.closePopups()
        getSystemService(ClipboardManager::class.java).removePrimaryClipChangedListener(clipboardListener)
        if (prefs.voiceInput) voice.close()
        floating?.dismiss()
        super.onFinishInput()
    }

    override fun onDestroy() {
        getSystemService(ClipboardManager::class.java).removePrimaryClipChangedListener(clipboardListener)
        if (prefs.voiceInput) voice.close()
        floating?.dismiss()
        // Queued worker tasks are dropped before the engine is closed and cleared.
        worker.shutdownNow(); engine?.close(); engine = null
        clipboardSync.setIme(false)
        mixedPinyin = null; reverseWubi = null; tables = null; englishCorrection?.close()
        for (recognizer in thisCollection()) recognizer.close()
        prefs.store.unregisterOnSharedPreferenceChangeListener(appearanceListener)
        super.onDestroy()
    }

    private fun thisCollection() = listOfNotNull(handwritingRecognizer)

    private data class Result(val result: EngineState?, val after: (() -> Unit)? = null)
    private data class SupplementalCandidate(val text: String, val source: CandidateSource, val weight: Int)

    companion object {
        // Matches a trailing run of 3 to 24 ASCII letters with no letter directly before it, e.g.
        // "hello" at the end of "say hello".
        private val ENGLISH_WORD = Regex("(?<![a-zA-Z])[a-zA-Z]{3,24}$")
        // Only the variation bits are compared. A type of 0, which is also what a null EditorInfo
        // yields, counts as a password.
        fun isPassword(type: Int) = when (type and InputType.TYPE_MASK_VARIATION) {
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD,
            InputType.TYPE_NUMBER_VARIATION_PASSWORD -> true
            else -> type == InputType.TYPE_NUMBER_VARIATION_NORMAL
        }
        // Phone numbers, URIs, email addresses and email subjects, plus every password type, force
        // ASCII input.
        fun requiresAscii(type: Int) = isPassword(type) || when (type and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_PHONE -> true
            InputType.TYPE_CLASS_TEXT -> when (type and InputType.TYPE_MASK_VARIATION) {
                InputType.TYPE_TEXT_VARIATION_URI, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT -> true
                else -> false
            }
            else -> false
        }
    }
}
