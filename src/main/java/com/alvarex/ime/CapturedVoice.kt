/*
 * launch runs the given work on a background thread and posts its result or an error message to
 * the callback on the main thread. read records 16 kHz mono 16-bit audio, converts each buffer to
 * floats, posts its peak level and passes it to accept. stop ends the read loop before its next
 * buffer. cancel also suppresses all callbacks and disconnects any stored connection. The flags
 * are volatile because the capture thread reads them while other threads may set them.
 */
package com.alvarex.ime

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.HttpURLConnection
import kotlin.concurrent.thread
import kotlin.math.abs

internal class CapturedVoice(private val callback: VoiceCallback) : VoiceSession {
  @Volatile private var stopped = false
  @Volatile var cancelled = false
    private set
  @Volatile var connection: HttpURLConnection? = null
  private val main = Handler(Looper.getMainLooper())

  override fun stop() { stopped = true }
  override fun cancel() { cancelled = true; stop(); connection?.disconnect() }

  fun partial(text: String) { main.post { if (!cancelled) callback.onPartial(text) } }

  fun read(accept: (FloatArray) -> Unit) {
    val minimum = AudioRecord.getMinBufferSize(VOICE_RATE, AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT)
    check(minimum > 0)
    val recorder = AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, VOICE_RATE,
        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
        maxOf(4096, minimum))
    try {
      // If stop came before recording started, this returns without recording, and finally still
      // releases the recorder.
      if (stopped) return
      recorder.startRecording()
      check(recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING)
      val buffer = ShortArray(1024)
      var total = 0
      // The cap is 16,000 × 60 = 960,000 samples, which is one minute of audio.
      while (!stopped && total < VOICE_RATE * 60) {
        val count = recorder.read(buffer, 0, buffer.size)
        // A zero or negative read result throws IllegalStateException, and finally still stops and
        // releases the recorder.
        check(count > 0)
        total += count
        // Dividing by 32768 maps 16-bit samples into -1.0 up to just under 1.0.
        val chunk = FloatArray(count) { buffer[it] / 32768f }
        val level = chunk.maxOf { abs(it) }
        main.post { if (!cancelled) callback.onLevel(level) }
        accept(chunk)
      }
    } finally {
      try {
        if (recorder.recordingState == AudioRecord.RECORDSTATE_RECORDING) recorder.stop()
      } finally { recorder.release() }
    }
  }

  fun launch(work: () -> String): VoiceSession {
    thread(name = "alvarex-voice") {
      val outcome = runCatching(work)
      // Only the exception class name is logged, and nothing is logged after cancel.
      if (outcome.isFailure && !cancelled) {
        Log.w("VoiceInput", "识别失败：${outcome.exceptionOrNull()?.javaClass?.simpleName}")
      }
      main.post {
        if (!cancelled) {
          val text = outcome.getOrNull().orEmpty().trim()
          // A failure reports a failure message, a blank result reports that no speech was found,
          // and otherwise the error is null.
          callback.onFinal(text, when {
            outcome.isFailure -> "语音识别失败，请检查模型、麦克风或接口配置"
            text.isEmpty() -> "未识别到语音"
            else -> null })
        }
      }
    }
    return this
  }
}
