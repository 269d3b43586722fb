package com.alvarex.ime

import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

// This part of AlvarexInputMethodService handles handwriting recognition and its
// candidates, the local and Wubi input tables, and typing text through the native
// engine. It uses these members declared in other parts:
//   private val wubiUser: WubiUserLexicon
//   private fun snapshot(engine: NativeEngine): EngineState
//   private fun submit(operation: (NativeEngine) -> Result)
//   private fun localMode(): Boolean
//   private fun typeTextOperation(literal: Boolean, secureOrAscii: Boolean, localMode: Boolean, service: AlvarexInputMethodService, s: String, afterCommit: (() -> Unit)?, engine: NativeEngine): Result
//   private fun insertPair(open: String, close: String)
//   private val fullWidth: Boolean
//   companion object
//   private class Result
class AlvarexInputMethodService : InputMethodService() {
    /**
     * A single thread runs work in submission order, including the one-time recognizer load.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private lateinit var prefs: KeyboardPreferences
    private var engine: NativeEngine? = null
    private var mixedPinyin: NativeEngine? = null
    private var keyboard: KeyboardView? = null
    private var floating: FloatingCandidates? = null
    private var tables: LocalInputTable? = null
    private var handwritingRecognizer: HandwritingRecognizer? = null
    private var handwritingCandidates: List<String> = emptyList()
    private var pendingHandwriting: Runnable? = null
    private var handwritingRevision = 0L
    private var epoch = 0L
    private var localCode = ""
    private var localLimit = 20
    private var lastSpaceAt = 0L
    private var clipboardCandidate: String? = null
    private var chinese = true
    private var secure = false
    private var ascii = false

    private fun handwritingActive() = !secure && !ascii && keyboard?.handwritingVisible == true

    private fun resetHandwriting() {
        cancelHandwritingRecognition()
        keyboard?.clearHandwriting()
    }

    private fun cancelHandwritingRecognition() {
        // Bumping the revision invalidates any recognition already running on the worker, which
        // compares this value before posting.
        handwritingRevision++
        pendingHandwriting?.let { main.removeCallbacks(it) }
        pendingHandwriting = null
        handwritingCandidates = emptyList()
    }

    fun recognizeHandwriting(strokes: List<FloatArray>) {
        if (!handwritingActive()) return
        cancelHandwritingRecognition()
        floating?.dismiss()
        if (strokes.isEmpty()) return
        val sequenceRevision = handwritingRevision
        val sessionEpoch = epoch
        val runnable = Runnable {
            pendingHandwriting = null
            worker.execute {
                val result = runCatching {
                    // The recognizer is loaded once on the worker thread and then reused; if
                    // loading throws, the next attempt loads again.
                    val builtIn = handwritingRecognizer ?: assets.open("Handwriting/medians.bin")
                        .use { HandwritingRecognizer.load(it) }
                        .also { handwritingRecognizer = it }
                    builtIn.recognize(strokes)
                }
                val characters = result.getOrDefault(emptyList())
                // Readings are optional: if the component index fails, the plain characters are
                // shown.
                val labeled = if (!prefs.handwritingPinyin) characters else runCatching {
                    val components = ComponentIndex.get(this)
                    characters.map { character ->
                        components.readingFor(character)?.let { "$character  $it" } ?: character
                    }
                }.getOrDefault(characters)
                main.post {
                    // A result is applied only if no newer stroke set, cancel or session change
                    // came in and handwriting is still showing; otherwise it is dropped.
                    if (sequenceRevision == handwritingRevision && sessionEpoch == epoch && handwritingActive()) {
                        // This keeps the bare characters while the list shown below may carry
                        // readings, so reading labels affect display only.
                        handwritingCandidates = result.getOrDefault(emptyList())
                        if (handwritingCandidates.isEmpty()) {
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
        // Each new stroke set replaces the pending run, so recognition starts only after inkDelay
        // milliseconds without new strokes.
        main.postDelayed(runnable, prefs.inkDelay.toLong())
    }

    private fun table(): LocalInputTable {
        val code = if (prefs.mode == "wubi") prefs.wubiTable
        else if (prefs.mode == "pinyin") checkNotNull(prefs.doubleScheme).tableMode(prefs.doubleNine)
        else prefs.mode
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
        if (code.isEmpty()) return emptyList()
        if (prefs.mode != "wubi") return table().candidates(code, limit)
        val wildcard = prefs.wubiWildcard
        val literalCode = WubiCommitPolicy.isCode(code, wildcard)
        // The linked set drops duplicates and keeps order: user words, then table words, then
        // pinyin words.
        val words = linkedSetOf<String>()
        if (literalCode) {
            if (prefs.wubiUser) words += wubiUser.candidates(prefs.wubiTable, code, exactCount, wildcard)
            words += if (exactCount) table().exactCandidates(code, limit, wildcard)
                     else table().candidates(code, limit, wildcard)
        }
        // Mixed mode also offers the auxiliary pinyin engine's top candidates for plain letter codes.
        if (!exactCount && prefs.wubiMixed && code.length in 2..24 &&
            code.all { it in 'a'..'z' } && !(wildcard && code.contains('z'))) {
            val auxiliary = auxiliaryPinyin()
            auxiliary.step(2)
            code.forEach { auxiliary.step(0, checkNotNull(virtualKey(it))) }
            words += auxiliary.step().candidates.take(7)
        }
        return words.take(limit)
    }

    private fun localState(commit: String = ""): EngineState {
        // One extra word is requested to detect more pages: with localLimit 20, a 21st word sets
        // hasMore and only 20 are returned.
        val words = localWords(localCode, localLimit + 1)
        return EngineState(commit, true, localCode, chinese, 0, words.size > localLimit, 0,
            words.take(localLimit))
    }
    private fun commitLocal(): String {
        // With no candidate, the typed code itself is committed.
        val commit = localWords(localCode, 1).firstOrNull() ?: localCode
        localCode = ""
        localLimit = 20
        return commit
    }
    private fun typeLocal(text: String): Result {
        val letter = text.lowercase()
        var committed = ""
        if (prefs.mode == "wubi") {
            val selectedFifth = if (prefs.wubiFifth && localCode.length == 4) {
                localWords(localCode, 1, exactCount = true).firstOrNull()
            } else null
            val fifth = WubiCommitPolicy.fifth(localCode, letter, selectedFifth, prefs.wubiFifth, prefs.wubiWildcard)
            if (fifth != null) {
                localCode = ""
                committed = fifth
            } else if (!prefs.wubiMixed) {
                // Outside mixed mode, a fifth letter or a non-code key leaves the code unchanged.
                if (localCode.length >= 4 || !WubiCommitPolicy.isCode(letter, prefs.wubiWildcard)) {
                    return Result(localState())
                }
            }
        }
        // Letters past 64 are dropped.
        if (localCode.length < 64) localCode += letter
        localLimit = 20
        if (prefs.mode == "wubi" && prefs.wubiUnique && localCode.length == 4) {
            // Up to two exact matches go to WubiCommitPolicy.fourth; a non-null result is
            // committed after any fifth-key text, and the code is cleared.
            val second = localWords(localCode, 2, exactCount = true)
            WubiCommitPolicy.fourth(localCode, second, true)?.let { character ->
                localCode = ""
                return Result(localState(commit = committed + character))
            }
        }
        return Result(localState(commit = committed))
    }

    private fun extensionKey(engine: NativeEngine, text: String): Int? {
        val character = text.singleOrNull() ?: return null
        if (character !in "0123456789.-+*/" || prefs.doubleScheme != null) return null
        val state = engine.step()
        if (!state.chinese) return null
        // Without the calculator, operators are refused, except '-' directly after a preedit of
        // "v".
        if (!prefs.calculator && (character in "+*/" || character == '-' && state.preedit != "v")) return null
        if (prefs.unicodeMode && character.isDigit() && state.preedit.matches(Regex("u[0-9a-f]{0,5}"))) {
            return virtualKey(character)
        }
        if (prefs.numberMode && state.preedit.matches(Regex("v[0-9.\\-+*/]*"))) {
            // '+' and '*' get fixed key codes here; other characters go through virtualKey.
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
        val text = if (literal && fullWidth && chinese && !secure && !ascii) {
            buildString {
                // Only 0x21..0x7E are shifted, so space stays as is: '!' 0x21 becomes U+FF01 and
                // 'A' 0x41 becomes U+FF21.
                for (character in raw) append(
                    if (character.code in 0x21..0x7e) character + 0xFEE0 else character)
            }
        } else {
            raw
        }
        lastSpaceAt = 0
        clipboardCandidate = null
        val closing = if (!secure && !ascii && literal && afterCommit == null && prefs.pairedSymbols) {
            EditingRules.closingSymbol(text)
        } else null
        if (closing != null) {
            // The mode is read before submit, so the operation uses the mode that was active when
            // the key was pressed.
            val preserveFluidCode = localMode()
            submit {
                // A pending local code is committed through the table; otherwise whatever step(8)
                // commits is used.
                val committed = if (preserveFluidCode && localCode.isNotEmpty()) commitLocal()
                    else it?.step(8)?.commit.orEmpty()
                Result(snapshot(it).copy(commit = committed, preedit = "", hasMore = false,
                    candidates = emptyList()), { insertPair(text, closing) })
            }
            return
        }
        if (handwritingActive()) resetHandwriting()
        val protectFromShuangpin = secure || ascii
        val fluidLocal = localMode()
        submit { typeTextOperation(literal, protectFromShuangpin, fluidLocal, this, text, afterCommit, it) }
    }
}
