/*
 * Runs at most one speech recognition session at a time over lazily cached engines, and owns the
 * voice panel. start resolves an engine and wraps the caller's callback. Finishing or cancelling
 * clears the session and schedules releaseIdle, which frees all engines after IDLE_RELEASE_MS
 * unless a new start removes it first.
 */
package com.alvarex.ime

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.PopupWindow

class VoiceController(private val context: Context) {
    private val main = Handler(Looper.getMainLooper())
    private val engines = mutableMapOf<String, VoiceEngine>()
    private var session: VoiceSession? = null
    private var panel: PopupWindow? = null

    fun openPanel(anchor: View, language: String, finished: (String) -> Unit) {
        // A new panel is shown only when none is visible, so repeated calls do not stack popups.
        if (panel?.isShowing != true)
            panel = showPanel(anchor, language, finished)
    }

    val active: Boolean get() = session != null

    private fun engine(id: String) = engines.getOrPut(id) {
        when (id) {
            "cloud" -> CloudVoiceEngine()
            "system" -> SystemVoiceEngine()
            else -> SherpaVoiceEngine()
        }
    }

    /** sherpa 不可用时回落系统引擎；仍无可用引擎时返回原因。 */
    fun resolve(): Pair<VoiceEngine?, String?> {
        val chosen = engine(VoiceSettings.engine(context))
        val reason = chosen.unavailableReason(context) ?: return chosen to null
        // Only a sherpa choice falls back to the system engine. For other engines, or when system
        // is also unavailable, the first engine's reason is returned.
        if (chosen.id == "sherpa") {
            val system = engine("system")
            if (system.unavailableReason(context) == null) return system to null
        }
        return null to reason
    }

    fun start(language: String, callback: VoiceCallback): String? {
        // A start while a session is running is ignored and returns null, the same result as
        // success.
        if (session != null) return null
        main.removeCallbacks(releaseIdle)
        val (engine, reason) = resolve()
        if (engine == null) return reason
        var started: VoiceSession? = null
        val engineSession = engine.start(context, language, object : VoiceCallback {
            override fun onPartial(text: String) {
                // Comparing session with started drops events from a session that was cancelled or
                // replaced.
                if (session === started) callback.onPartial(text)
            }

            override fun onLevel(level: Float) {
                if (session === started) callback.onLevel(level)
            }

            override fun onFinal(text: String, error: String?) {
                if (session !== started) return
                // Clearing session before calling back lets the callback start a new session at
                // once, and that start removes the releaseIdle just posted.
                session = null
                // 段间不立刻释放模型；空闲一分钟后回收内存。
                main.postDelayed(releaseIdle, IDLE_RELEASE_MS)
                callback.onFinal(text, error)
            }
        }) ?: return "语音识别启动失败"
        started = engineSession
        session = engineSession
        return null
    }

    fun stop() {
        session?.stop()
    }

    fun cancel() {
        val current = session ?: return
        // Session is cleared before cancel, so any onFinal that cancel triggers fails the identity
        // check and is not delivered.
        session = null
        current.cancel()
        main.postDelayed(releaseIdle, IDLE_RELEASE_MS)
    }

    fun close() {
        panel?.dismiss()
        panel = null
        cancel()
        main.removeCallbacks(releaseIdle)
        engines.values.forEach { it.release() }
    }

    private val releaseIdle = Runnable { engines.values.forEach { it.release() } }

    companion object {
        const val IDLE_RELEASE_MS = 60_000L
    }
}
