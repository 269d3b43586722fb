/*
 * Adapts OnDeviceVoiceInput to the VoiceEngine interface. The engine is available only on Android
 * S or later with on-device recognition. start reuses one recognizer, creating it on first use,
 * and maps the language to en-US or zh-CN. release closes and drops that recognizer, so the next
 * start builds a new one.
 */
package com.alvarex.ime

import android.content.Context
import android.os.Build
import android.speech.SpeechRecognizer

/** 系统识别 — 即 OnDeviceVoiceInput 的语音识别。 */
class SystemVoiceEngine : VoiceEngine {
    override val id = "system"

    private var input: OnDeviceVoiceInput? = null

    override fun unavailableReason(context: Context): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            !SpeechRecognizer.isOnDeviceRecognitionAvailable(context)
        ) return "此设备没有可用的系统离线识别"
        return null
    }

    override fun start(context: Context, language: String, callback: VoiceCallback): VoiceSession? {
        val voiceInput = input ?: OnDeviceVoiceInput(context).also { input = it }
        // Per-session flag that makes onFinal fire at most once, and never after cancel.
        var finished = false
        val started = voiceInput.start(
            if (language.startsWith("en")) "en-US" else "zh-CN",
            callback::onPartial,
            callback::onLevel,
            { text ->
                if (!finished) {
                    finished = true
                    // A null result is reported as empty text with a "no speech recognized"
                    // message.
                    if (text == null) callback.onFinal("", "未识别到语音")
                    else callback.onFinal(text, null)
                }
            },
        )
        // If the recognizer fails to start, no session is returned.
        if (!started) return null
        return object : VoiceSession {
            override fun stop() = voiceInput.stop()
            override fun cancel() {
                // 取消后不再回调结果，直接释放识别器
                finished = true
                voiceInput.close()
            }
        }
    }

    override fun release() {
        input?.close()
        input = null
    }
}
