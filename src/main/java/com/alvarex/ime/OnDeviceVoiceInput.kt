/*
 * Runs at most one on-device SpeechRecognizer at a time and reports partial text, a 0–1 input
 * level and one final result through callbacks. Each listener callback checks that recognizer is
 * still the instance it was registered for, so events from a closed or replaced session are
 * dropped. finish, the 20-second timeout and close all clear that field, which means result is
 * called at most once per session.
 */
package com.alvarex.ime

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/** On-device speech recognition, one session at a time. */
class OnDeviceVoiceInput(private val context: Context) {
    /**
     * The timeout is posted on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var recognizer: SpeechRecognizer? = null

    val active get() = recognizer != null

    fun start(
        language: String,
        partial: (String) -> Unit = {},
        level: (Float) -> Unit = {},
        result: (String?) -> Unit,
    ): Boolean {
        // This returns false below API 31, when on-device recognition is unavailable, or while a
        // session is already running.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
            || !SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
            || active) return false
        val created = runCatching {
            SpeechRecognizer.createOnDeviceSpeechRecognizer(context)
        }.getOrNull() ?: return false
        recognizer = created
        created.setRecognitionListener(object : RecognitionListener {
            override fun onRmsChanged(rmsdB: Float) {
                // Level maps rmsdB linearly: -2 dB gives 0, 4 dB gives 0.5, and 10 dB or more
                // gives 1.
                if (recognizer == created) level(((rmsdB + 2f) / 12f).coerceIn(0f, 1f))
            }
            override fun onError(error: Int) = finish(created, result, null)
            // The first hypothesis is used; a blank or missing one is reported as null.
            override fun onResults(results: Bundle?) = finish(
                created,
                result,
                results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    ?.firstOrNull()
                    ?.takeIf { it.isNotBlank() },
            )
            override fun onPartialResults(partialResults: Bundle?) {
                if (recognizer == created) {
                    partialResults
                        ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        ?.firstOrNull()
                        ?.let(partial)
                }
            }
            override fun onReadyForSpeech(params: Bundle?) = Unit
            override fun onBeginningOfSpeech() = Unit
            override fun onBufferReceived(buffer: ByteArray?) = Unit
            override fun onEndOfSpeech() = Unit
            override fun onEvent(eventType: Int, params: Bundle?) = Unit
        })
        // If building the intent, startListening or posting throws, close destroys the recognizer
        // and start returns false without calling result.
        val started = runCatching {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, language)
                .putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true)
                .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            created.startListening(intent)
            // Give up after 20 seconds without a result.
            handler.postDelayed({ finish(created, result, null) }, 20_000)
        }.isSuccess
        if (!started) close()
        return started
    }

    private fun finish(created: SpeechRecognizer, result: (String?) -> Unit, text: String?) {
        // Drops calls from the timeout or listener of a session that has already ended.
        if (recognizer !== created) return
        // close runs before result, so the callback may start a new session.
        close()
        result(text)
    }
    fun stop() {
        // Only asks the recognizer to stop; the session ends later through onResults, onError or
        // the timeout.
        recognizer?.stopListening()
    }
    fun close() {
        // Removes the pending timeout so it cannot finish a later session.
        handler.removeCallbacksAndMessages(null)
        val old = recognizer
        recognizer = null
        old?.destroy()
    }
}
