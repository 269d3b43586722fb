/*
 * Records speech, encodes it in memory as a 16-bit mono WAV, and posts it as multipart form data
 * to an HTTPS transcription endpoint, returning the JSON "text" field. endpoint checks and
 * normalizes the configured URL. unavailableReason reuses it to report a bad setting, and start
 * reads the settings before capture is launched. Inside the launched block, audio is read to
 * completion first, then the header is built and the request is sent.
 */
package com.alvarex.ime

import android.content.Context
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import org.json.JSONObject

class CloudVoiceEngine : VoiceEngine {
    override val id = "cloud"

    /**
     * Rejects anything but an https URL with a host and no user info, query or fragment. It then
     * adds whatever part of the transcription path is missing: a path ending in /v1 gains
     * /audio/transcriptions, a full path is kept, and any other path gains
     * /v1/audio/transcriptions. Trailing slashes are trimmed first, so a path ending in /v1/
     * matches too.
     */
    private fun endpoint(context: Context): URI {
        val uri = URI(VoiceSettings.cloudUrl(context).trimEnd('/'))
        require(uri.scheme == "https" && uri.host != null && uri.rawUserInfo == null &&
            uri.rawQuery == null && uri.rawFragment == null)
        val url = uri.toString()
        return URI(when {
            url.endsWith("/v1/audio/transcriptions") -> url
            url.endsWith("/v1") -> "$url/audio/transcriptions"
            else -> "$url/v1/audio/transcriptions"
        })
    }

    /**
     * Null means the engine is usable; any exception from endpoint, including a failed require,
     * becomes the setup message.
     */
    override fun unavailableReason(context: Context) = runCatching { endpoint(context) }
        .fold({ null }, { "请设置有效的 HTTPS 转写地址" })

    override fun start(context: Context, language: String, callback: VoiceCallback): VoiceSession {
        val url = endpoint(context)
        // A blank model setting falls back to whisper-1.
        val model = VoiceSettings.cloudModel(context).ifBlank { "whisper-1" }
        val key = VoiceSettings.cloudKey(context)
        val voice = CapturedVoice(callback)
        return voice.launch {
            val pcm = ByteArrayOutputStream()
            voice.read { samples ->
                val bytes = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
                // Float samples are scaled to signed 16-bit little-endian PCM, so 0.5 becomes
                // 16384.
                samples.forEach { bytes.putShort((it * 32768f).toInt().toShort()) }
                pcm.write(bytes.array())
            }
            // Nothing is uploaded when the session is cancelled or no audio was captured; the
            // result is then the empty string.
            if (voice.cancelled || pcm.size() == 0) return@launch ""
            // Builds a 44-byte PCM WAV header. The RIFF size is 36 plus the data length, which is
            // the file size minus the 8-byte RIFF preamble; the format fields give PCM, one
            // channel and 16 bits per sample.
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            header.put("RIFF".toByteArray()).putInt(36 + pcm.size()).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(VOICE_RATE).putInt(32_000).putShort(2)
                .putShort(16).put("data".toByteArray()).putInt(pcm.size())

            val boundary = UUID.randomUUID().toString()
            val connection = url.toURL().openConnection() as HttpURLConnection
            voice.connection = connection
            try {
                // Cancellation is checked again once the connection is stored on the session,
                // before any bytes are sent; finally still disconnects it.
                if (voice.cancelled) return@launch ""
                connection.requestMethod = "POST"
                // A redirect arrives as a non-2xx code and so fails the status check below.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 15_000
                connection.readTimeout = 45_000
                connection.doOutput = true
                // Chunked streaming lets the body be written without a precomputed Content-Length.
                connection.setChunkedStreamingMode(16 * 1024)
                connection.setRequestProperty("Content-Type",
                    "multipart/form-data; boundary=$boundary")
                if (key.isNotBlank()) {
                    connection.setRequestProperty("Authorization", "Bearer $key")
                }
                connection.outputStream.use { output ->
                    fun write(value: String) = output.write(value.toByteArray())
                    // The language tag is cut to its primary subtag, so zh-CN becomes zh.
                    listOf("model" to model, "language" to language.substringBefore('-'))
                        .forEach { (name, value) ->
                            write("--$boundary\r\nContent-Disposition: form-data; " +
                                "name=\"$name\"\r\n\r\n$value\r\n")
                        }
                    write("--$boundary\r\nContent-Disposition: form-data; name=\"file\"; " +
                        "filename=\"voice.wav\"\r\nContent-Type: audio/wav\r\n\r\n")
                    output.write(header.array())
                    pcm.writeTo(output)
                    write("\r\n--$boundary--\r\n")
                }
                // Any non-2xx status throws here, and the response body is not read.
                check(connection.responseCode in 200..299)
                return@launch connection.inputStream.bufferedReader().use {
                    JSONObject(it.readText()).getString("text")
                }
            } finally {
                // Runs on success, on exception and on early return, so the session is left with
                // no connection reference.
                connection.disconnect()
                voice.connection = null
            }
        }
    }
}
