/*
 * Stand-in for the cloud transcription server that CloudVoiceEngine calls (POST
 * …/v1/audio/transcriptions, multipart form with "model", "language" and a "file" WAV, optional
 * bearer key, reply {"text": …}); no such server can be reached from here. It serves HTTPS on
 * 127.0.0.1 with the self-signed certificate in localhost.p12 (password "changeit"), which trust()
 * makes this JVM accept.
 *
 * The text is made from the WAV's 16-bit PCM by the sherpa stand-in's kind of rule: each run of at
 * least 3 voiced 10 ms frames (RMS ≥ 0.01) is one letter, 'a' + round(pitch / 100 Hz) - 1, the pitch
 * measured by zero crossings.
 */
package transcription

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.math.roundToInt

class TranscriptionServer(private val key: String?) : AutoCloseable {
    /** The form fields of each request answered, the file as "<n> samples". */
    val requests = mutableListOf<Map<String, String>>()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val url get() = "https://127.0.0.1:${server.address.port}"

    init {
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/v1/audio/transcriptions") { exchange ->
            val authorized = key == null || exchange.requestHeaders.getFirst("Authorization") == "Bearer $key"
            val boundary = exchange.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "")
            val fields = if (exchange.requestMethod == "POST" && authorized && boundary.isNotEmpty())
                parts(exchange.requestBody.readBytes(), boundary) else emptyMap()
            val pcm = fields["file"]?.let(::pcm)
            val reply = if (pcm == null) null else "{\"text\":\"${transcribe(pcm)}\"}".toByteArray()
            if (reply != null) synchronized(requests) { requests += fields.mapValues { (name, value) -> if (name == "file") "${pcm!!.size} samples" else String(value) } }
            exchange.sendResponseHeaders(if (!authorized) 401 else if (reply == null) 400 else 200, reply?.size?.toLong() ?: -1)
            reply?.let(exchange.responseBody::write)
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun parts(body: ByteArray, boundary: String): Map<String, ByteArray> {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").mapNotNull { part ->
            val head = part.substringBefore("\r\n\r\n", "")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@mapNotNull null
            name to part.substring(head.length + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }.toMap()
    }

    /** The samples of a RIFF/WAVE file with 16-bit mono PCM at 16 kHz, or null. */
    private fun pcm(wav: ByteArray): ShortArray? {
        val data = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        if (wav.size < 44 || String(wav, 0, 4) != "RIFF" || String(wav, 8, 8) != "WAVEfmt " || data.getShort(22).toInt() != 1 ||
            data.getInt(24) != 16000 || data.getShort(34).toInt() != 16 || String(wav, 36, 4) != "data" || data.getInt(40) != wav.size - 44) return null
        return ShortArray((wav.size - 44) / 2) { data.getShort(44 + it * 2) }
    }

    private fun transcribe(pcm: ShortArray): String {
        val text = StringBuilder(); var run = 0; var crossings = 0
        for (frame in 0 until pcm.size / 160) {
            val samples = (frame * 160 until frame * 160 + 160).map { pcm[it] / 32768f }
            if (samples.sumOf { it * it.toDouble() } / 160 >= 1e-4) {
                crossings += samples.zipWithNext().count { (a, b) -> (a < 0) != (b < 0) }; run += 160
            } else {
                if (run >= 480) text.append('a' + (crossings * 80f / run).roundToInt() - 1)
                run = 0; crossings = 0
            }
        }
        return text.toString()
    }

    companion object {
        private val tls: SSLContext = SSLContext.getInstance("TLS").apply {
            val store = KeyStore.getInstance("PKCS12").apply { File("stubs/cloud/localhost.p12").inputStream().use { load(it, "changeit".toCharArray()) } }
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "changeit".toCharArray()) }
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            init(keys.keyManagers, trust.trustManagers, null)
        }

        /** Makes HTTPS connections in this JVM trust the server's certificate. */
        fun trust() = HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
    }
}
