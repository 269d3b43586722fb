/*
 * Runs offline speech recognition in three passes over one recording. A streaming transducer
 * produces live partial text, and a Silero voice-activity detector splits that text into committed
 * turns. If enabled, the buffered audio is then decoded again as a whole by a SenseVoice offline
 * model. Finally, punctuation comes from a punctuation model or a fallback end mark. start wraps
 * recognize in a CapturedVoice session, and recognize holds one shared lock, so only one run loads
 * native models at a time.
 */
package com.alvarex.ime

import android.content.Context
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflinePunctuation
import com.k2fsa.sherpa.onnx.OfflinePunctuationConfig
import com.k2fsa.sherpa.onnx.OfflinePunctuationModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineSenseVoiceModelConfig
import com.k2fsa.sherpa.onnx.OnlineModelConfig
import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineTransducerModelConfig
import com.k2fsa.sherpa.onnx.SileroVadModelConfig
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.VadModelConfig
import java.io.File

class SherpaVoiceEngine : VoiceEngine {
  override val id = "sherpa"

  /**
   * Checks run from the broadest to the most specific. A null result means the engine is usable;
   * otherwise the message explains why not.
   */
  override fun unavailableReason(context: Context): String? {
    if (!VoiceRuntime.supported()) return "此设备不支持内置语音运行库"
    if (!VoiceModels.baseReady(context)) return "请下载离线语音包"
    if (!VoiceRuntime.isAvailable(context)) return "语音运行库无法加载，请删除后重新下载语音包"
    return null
  }

  override fun start(context: Context, language: String, callback: VoiceCallback): VoiceSession {
    val capture = CapturedVoice(callback)
    return capture.launch { recognize(context, language, capture::partial, capture::read) { capture.cancelled } }
  }

  /**
   * read receives a per-chunk consumer and pushes audio chunks to it. The result is the final
   * text, or an empty string if cancelled.
   */
  internal fun recognize(context: Context, language: String, partial: (String) -> Unit, read: ((FloatArray) -> Unit) -> Unit, cancelled: () -> Boolean = { false }): String =
    synchronized(engineLock) {
      if (cancelled()) "" else recognizeLocked(context, language, partial, read, cancelled)
    }

  private fun recognizeLocked(context: Context, language: String, partial: (String) -> Unit, read: ((FloatArray) -> Unit) -> Unit, cancelled: () -> Boolean): String {
    VoiceRuntime.prepare(context)
    val committed = StringBuilder(); val audio = mutableListOf<FloatArray>()
    // Refinement needs both the setting and a ready refine pack. Audio is buffered only when
    // refinement is on, so memory grows with the recording length only in that case.
    val punctuation = VoiceSettings.punctuation(context); val refine = VoiceSettings.refine(context) && VoiceModels.refineReady(context)
    val hotwords = if (VoiceSettings.hotwords(context)) VoiceHotwords.file(context, pack(context, "stream", "tokens.txt")) else null
    var turn = ""; var text = ""
    // Hotwords require modified_beam_search, and greedy search is used without them. Built-in
    // endpointing is off because the detector below decides turn boundaries.
    val recognizer = OnlineRecognizer(config = OnlineRecognizerConfig(
      modelConfig = OnlineModelConfig(transducer = OnlineTransducerModelConfig(pack(context, "stream", "encoder.int8.onnx"),
        pack(context, "stream", "decoder.int8.onnx"), pack(context, "stream", "joiner.int8.onnx")), tokens = pack(context, "stream", "tokens.txt"), numThreads = 2, modelType = "zipformer", modelingUnit = "cjkchar"),
      enableEndpoint = false, decodingMethod = if (hotwords != null) "modified_beam_search" else "greedy_search", maxActivePaths = 4,
      hotwordsFile = hotwords?.absolutePath.orEmpty(), hotwordsScore = 1.8f))
    try {
      val stream = recognizer.createStream()
      try {
        val detector = Vad(config = VadModelConfig(sileroVadModelConfig = SileroVadModelConfig(pack(context, "vad", "silero_vad.int8.onnx"),
          minSilenceDuration = 0.55f, maxSpeechDuration = 20f), numThreads = 2))
        try {
          fun decode(): String { while (recognizer.isReady(stream)) recognizer.decode(stream); return recognizer.getResult(stream).text }
          read { samples ->
            if (cancelled()) return@read
            stream.acceptWaveform(samples, VOICE_RATE); if (refine) audio.add(samples); detector.acceptWaveform(samples)
            val currentText = decode()
            // A non-empty detector means a speech segment has closed, after 0.55 s of silence or
            // 20 s of speech. The turn's text is then committed, and the stream is reset so the
            // next turn decodes from scratch.
            if (!detector.empty()) { while (!detector.empty()) detector.pop(); committed.append(currentText); recognizer.reset(stream); turn = "" } else turn = currentText
            partial(committed.toString() + turn)
          }
          // Trailing silence flushes the last frames out of the streaming decoder
          stream.acceptWaveform(FloatArray(4800), VOICE_RATE); stream.inputFinished(); committed.append(decode().ifBlank { turn })
        } finally { detector.release() }
      } finally { stream.release() }
    } finally { recognizer.release() }
    if (cancelled()) return ""
    text = committed.toString()
    // The chunks are joined and decoded once. Any exception or blank result keeps the streaming
    // text.
    if (refine && audio.isNotEmpty()) text = runCatching {
      val all = FloatArray(audio.sumOf { it.size }); var offset = 0; audio.forEach { it.copyInto(all, offset); offset += it.size }; audio.clear()
      val recognizer = OfflineRecognizer(config = OfflineRecognizerConfig(modelConfig = OfflineModelConfig(
        senseVoice = OfflineSenseVoiceModelConfig(pack(context, "refine", "model.int8.onnx"),
          language = if (language.startsWith("en")) "en" else "zh", useInverseTextNormalization = punctuation),
        tokens = pack(context, "refine", "tokens.txt"), numThreads = 2)))
      try {
        val stream = recognizer.createStream()
        try { stream.acceptWaveform(all, VOICE_RATE); recognizer.decode(stream); recognizer.getResult(stream).text } finally { stream.release() }
      } finally { recognizer.release() }
    }.getOrDefault("").ifBlank { text }
    if (cancelled()) return ""
    // Existing punctuation is removed first, so both the punctuator and the unpunctuated result
    // start from bare words. For example, "你好，世界。" becomes "你好世界".
    val stripped = text.replace(Regex("[，。！？、；：,.!?;:]"), "").trim()
    if (punctuation && stripped.isNotEmpty()) {
      val punct = if (VoiceModels.punctReady(context)) runCatching {
        val punctuator = OfflinePunctuation(config = OfflinePunctuationConfig(OfflinePunctuationModelConfig(pack(context, "punct", "model.int8.onnx"), numThreads = 2)))
        try { punctuator.addPunctuation(stripped) } finally { punctuator.release() } }.getOrNull() else null
      if (!punct.isNullOrBlank()) return punct
      // Fallback when the punctuation model is missing or fails: an end mark is added only after a
      // letter or digit. For example, "hello" with "en-US" becomes "hello.".
      text = text.trim(); if (text.last().isLetterOrDigit()) text += if (language.startsWith("en")) "." else "。"
      return text
    }
    return stripped
  }

  /**
   * Builds the absolute path of a file inside the downloaded pack folder for the given group.
   */
  private fun pack(context: Context, group: String, name: String) = File(VoiceModels.packDir(context, group), name).absolutePath
  /**
   * The lock lives in the companion object, so it is shared by every engine instance.
   */
  private companion object { val engineLock = Any() }
}
