/*
 * Stand-in for the com.k2fsa.sherpa.onnx classes that SherpaVoiceEngine calls (the library and its
 * models can't be had here): only the constructors, fields and methods it uses, written from those
 * calls. Each object needs its model files to exist and loads libsherpa-onnx-jni.so (stubs/native)
 * through VoiceRuntime.load(), as the app expects.
 *
 * The rule that stands in for recognition: audio is cut into 10 ms frames, and a frame is voiced
 * when its RMS is at least 0.01. Each run of at least 3 voiced frames is one token: its pitch,
 * measured by zero crossings, picks line round(pitch / 100 Hz) of the model's tokens.txt (first
 * column; lines starting with "<" write nothing). A pitch within 25 Hz of the middle of two lines is
 * ambiguous: greedy search takes the lower line, modified beam search the one that continues a
 * word of the hotwords file.
 */
package com.k2fsa.sherpa.onnx

import com.alvarex.ime.VoiceRuntime
import java.io.File

internal object Jni {
    /** Loads the runtime and checks that a model file is there; returns its path. */
    fun model(path: String): String { VoiceRuntime.load(); require(File(path).isFile) { "缺少模型 $path" }; return path }
    external fun power(samples: FloatArray, from: Int, to: Int): Float
    external fun crossings(previous: Float, samples: FloatArray, from: Int, to: Int): Int
}

private const val FRAME = 160
private const val VOICED = 1e-4f

internal class Decoder(tokensFile: String, private val hotwords: List<String>) {
    private val tokens = File(Jni.model(tokensFile)).readLines().map { it.substringBefore(' ') }
    private var pending = FloatArray(0)
    private var last = 0f
    private var run = 0
    private var crossings = 0
    val text = StringBuilder()
    var finished = false

    fun accept(samples: FloatArray) { pending += samples }
    fun ready() = pending.size >= FRAME || (finished && run > 0)

    fun decode() {
        var at = 0
        while (pending.size - at >= FRAME) {
            if (Jni.power(pending, at, at + FRAME) >= VOICED) {
                crossings += Jni.crossings(if (run > 0) last else pending[at], pending, at, at + FRAME); run += FRAME
            } else close()
            last = pending[at + FRAME - 1]; at += FRAME
        }
        pending = pending.copyOfRange(at, pending.size)
        if (finished) close()
    }

    private fun close() {
        if (run >= 3 * FRAME) {
            val line = crossings * 16000f / 2f / run / 100f
            val low = line.toInt(); val fraction = line - low
            val pick = when {
                fraction < .25f -> low
                fraction > .75f -> low + 1
                else -> listOf(low, low + 1).firstOrNull(::continuesHotword) ?: low
            }
            tokens.getOrNull(pick)?.takeUnless { it.startsWith("<") }?.let(text::append)
        }
        run = 0; crossings = 0
    }

    private fun continuesHotword(line: Int): Boolean {
        val token = tokens.getOrNull(line) ?: return false
        return hotwords.any { word -> (0..text.length).any { word.startsWith(text.substring(it) + token) } }
    }

    fun reset() { text.clear(); run = 0; crossings = 0 }
}

class OnlineTransducerModelConfig(val encoder: String, val decoder: String, val joiner: String)
class OnlineModelConfig(val transducer: OnlineTransducerModelConfig, val tokens: String, val numThreads: Int, val modelType: String, val modelingUnit: String)
class OnlineRecognizerConfig(
    val modelConfig: OnlineModelConfig, val enableEndpoint: Boolean, val decodingMethod: String,
    val maxActivePaths: Int, val hotwordsFile: String, val hotwordsScore: Float,
)
class OnlineRecognizerResult(val text: String)

class OnlineStream internal constructor(internal val decoder: Decoder) {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { require(sampleRate == 16000); decoder.accept(samples) }
    fun inputFinished() { decoder.finished = true }
    fun release() = Unit
}

class OnlineRecognizer(val config: OnlineRecognizerConfig) {
    private val hotwords = config.hotwordsFile.takeIf { config.decodingMethod == "modified_beam_search" && it.isNotEmpty() }
        ?.let { File(Jni.model(it)).readLines().filter(String::isNotBlank) }.orEmpty()

    init { config.modelConfig.transducer.run { listOf(encoder, decoder, joiner).forEach(Jni::model) } }

    fun createStream() = OnlineStream(Decoder(config.modelConfig.tokens, hotwords))
    fun isReady(stream: OnlineStream) = stream.decoder.ready()
    fun decode(stream: OnlineStream) = stream.decoder.decode()
    fun getResult(stream: OnlineStream) = OnlineRecognizerResult(stream.decoder.text.toString())
    fun reset(stream: OnlineStream) = stream.decoder.reset()
    fun release() = Unit
}

class SileroVadModelConfig(val model: String, val minSilenceDuration: Float, val maxSpeechDuration: Float)
class VadModelConfig(val sileroVadModelConfig: SileroVadModelConfig, val numThreads: Int)

/** Energy VAD over 512-sample windows: a segment ends after minSilenceDuration of silence or maxSpeechDuration of speech. */
class Vad(val config: VadModelConfig) {
    private val silero = config.sileroVadModelConfig.also { Jni.model(it.model) }
    private var pending = FloatArray(0)
    private var speech = 0
    private var silence = 0
    private var segments = 0

    fun acceptWaveform(samples: FloatArray) {
        pending += samples
        var at = 0
        while (pending.size - at >= 512) {
            if (Jni.power(pending, at, at + 512) >= VOICED) { speech += 512; silence = 0 } else if (speech > 0) silence += 512
            if (speech > 0 && (silence >= silero.minSilenceDuration * 16000 || speech >= silero.maxSpeechDuration * 16000)) {
                segments++; speech = 0; silence = 0
            }
            at += 512
        }
        pending = pending.copyOfRange(at, pending.size)
    }

    fun empty() = segments == 0
    fun pop() { if (segments > 0) segments-- }
    fun release() = Unit
}

class OfflineSenseVoiceModelConfig(val model: String, val language: String, val useInverseTextNormalization: Boolean)
class OfflineModelConfig(val senseVoice: OfflineSenseVoiceModelConfig, val tokens: String, val numThreads: Int)
class OfflineRecognizerConfig(val modelConfig: OfflineModelConfig)
class OfflineRecognizerResult(val text: String)

class OfflineStream internal constructor(internal val decoder: Decoder) {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) { require(sampleRate == 16000); decoder.accept(samples) }
    fun release() = Unit
}

/** The refine pass: the same rule over the whole recording, with the refine model's tokens.txt. */
class OfflineRecognizer(val config: OfflineRecognizerConfig) {
    init { Jni.model(config.modelConfig.senseVoice.model) }

    fun createStream() = OfflineStream(Decoder(config.modelConfig.tokens, emptyList()))
    fun decode(stream: OfflineStream) { stream.decoder.finished = true; while (stream.decoder.ready()) stream.decoder.decode() }
    fun getResult(stream: OfflineStream) = OfflineRecognizerResult(stream.decoder.text.toString())
    fun release() = Unit
}

class OfflinePunctuationModelConfig(val ctTransformer: String, val numThreads: Int)
class OfflinePunctuationConfig(val model: OfflinePunctuationModelConfig)

/** Ends the text with a full stop: "." after Latin text, "。" otherwise. */
class OfflinePunctuation(val config: OfflinePunctuationConfig) {
    init { Jni.model(config.model.ctTransformer) }

    fun addPunctuation(text: String) = if (text.isEmpty()) text else text + if (text.last().code < 0x80) "." else "。"
    fun release() = Unit
}
