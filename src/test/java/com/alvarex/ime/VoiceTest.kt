/*
 * Robolectric tests for voice input. They cover the settings screen, pack download rows,
 * VoiceModels.fetch with resume and checksum, and the sherpa, system and cloud engines, plus
 * cancelling and engine fallback. Audio enters through the ShadowAudioRecord source that play()
 * installs. The sherpa path loads the native library found on java.library.path, and the cloud
 * path talks to TranscriptionServer over loopback HTTPS. Text from dictation is collected in
 * results, and until() pumps the main looper while a background step finishes.
 */
package com.alvarex.ime

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Switch
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import transcription.TranscriptionServer

@RunWith(RobolectricTestRunner::class)
class VoiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every text the dictate() panel delivers through its callback is appended here.
     */
    private val results = mutableListOf<String>()

    @Before
    fun device() {
        // The declared ABI matches the machine running the tests: arm64-v8a on aarch64, otherwise
        // x86_64.
        ShadowBuild.setSupportedAbis(arrayOf(if (System.getProperty("os.arch") == "aarch64") "arm64-v8a" else "x86_64"))
    }

    /**
     * Returns the root first and then every descendant, depth-first.
     */
    private fun views(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    private fun settings() = Robolectric.buildActivity(VoiceSettingsActivity::class.java).setup().get()

    /**
     * single() throws if no Button, or more than one, starts with the prefix, so calling it also
     * asserts that a label exists.
     */
    private fun button(root: View, prefix: String) = views(root).filterIsInstance<Button>().single { it.text.startsWith(prefix) }

    private fun until(done: () -> Boolean) {
        // The loop runs up to 2000 rounds of looper idle, check and 10 ms sleep, so roughly 20 s
        // before failing.
        repeat(2000) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
        fail("timed out")
    }

    /** Opens the dictation panel over a screen and presses its speak button. */
    private fun dictate(language: String): PopupWindow {
        // The panel opens over a settings screen, and each result goes into results.
        VoiceController(app).openPanel(settings().window.decorView, language) { results += it }
        val panel = shadowOf(app).latestPopupWindow
        (panel.contentView as LinearLayout).getChildAt(2).performClick()
        return panel
    }

    /** Plays tones (Hz, 0 for 0.1 s of silence, each tone 0.2 s) into the AudioRecord shadow, then silence. */
    private fun play(vararg tones: Int) {
        // At 16 kHz a tone lasts 3200 samples (0.2 s) and a silence 1600 samples (0.1 s). Each
        // sample is 9000·sin(2π·hz·i/16000), peaking near 0.27 of full scale; at 2000 Hz one
        // period is 8 samples.
        val clip = tones.flatMap { hz -> List(if (hz == 0) 1600 else 3200) { (9000 * sin(2 * PI * hz * it / 16000)).toInt().toShort() } }
        var at = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buffer: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // Reads past the end of the clip return zeros and always fill the whole request,
                // so the source never runs dry.
                for (i in 0 until size) buffer[offset + i] = clip.getOrElse(at++) { 0 }
                return size
            }
        })
    }

    private fun zip(vararg files: Pair<String, ByteArray>) = File.createTempFile("pack", ".zip").apply {
        ZipOutputStream(outputStream()).use { out -> files.forEach { (name, bytes) -> out.putNextEntry(ZipEntry(name)); out.write(bytes) } }
    }

    @Test
    fun settingsScreenChoosesEngineSwitchesAndSavesEndpoint() {
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        views(home.window.decorView).single { it.contentDescription == "语音输入" }.performClick()
        assertEquals(VoiceSettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        val page = settings().window.decorView
        button(page, "识别引擎 · 内置离线").performClick()
        // Item 2 of the engine list is the cloud engine.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).clickOnItem(2)
        assertEquals("cloud", VoiceSettings.engine(app))
        // The relabelled engine button must now exist.
        button(page, "识别引擎 · 自定义接口")
        // Each switch is flipped once. The result shows punctuation and hotwords were on and
        // hold-to-talk was off.
        views(page).filterIsInstance<Switch>().forEach { it.performClick() }
        assertEquals(listOf(false, false, true), listOf(VoiceSettings.punctuation(app), VoiceSettings.hotwords(app), VoiceSettings.holdToTalk(app)))
        val (url, model, key) = views(page).filterIsInstance<EditText>()
        url.setText(" http://127.0.0.1:8443/v1 "); model.setText("m1"); key.setText(" sk-1 ")
        button(page, "保存自定义接口").performClick()
        // Saving trims the spaces around the URL and the key.
        assertEquals(listOf("http://127.0.0.1:8443/v1", "m1", "sk-1", "已保存"),
            listOf(VoiceSettings.cloudUrl(app), VoiceSettings.cloudModel(app), VoiceSettings.cloudKey(app), ShadowToast.getTextOfLatestToast()))
        screen(settings().window.decorView, "voice-settings")
        // With a plain-http endpoint, start() returns this message instead of starting, and
        // onFinal must never run.
        assertEquals("请设置有效的 HTTPS 转写地址", VoiceController(app).start("zh-CN", object : VoiceCallback {
            override fun onFinal(text: String, error: String?) = fail()
        }))
    }

    @Test
    fun packRowStartsCancelsAndDeletesDownloads() {
        val page = settings().window.decorView
        val row = button(page, "语音端点检测 · ")
        fun settle() = until { row.text.endsWith("· 下载") }
        row.performClick()
        // Right after the press, the row shows 0% and offers to cancel.
        assertEquals("语音端点检测 · 0% · 取消", row.text)
        settle()
        // The first download fails for lack of network, and the row returns to its download label.
        assertEquals("网络不可用，请稍后重试" to "语音端点检测 · 148 KB · 下载", ShadowToast.getTextOfLatestToast() to row.text)

        // Through a proxy on this machine that holds the connection, the row's second press cancels.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { proxy ->
            System.setProperty("https.proxyHost", "127.0.0.1"); System.setProperty("https.proxyPort", "${proxy.localPort}")
            try {
                // accept() gives up after 20 s instead of blocking forever.
                proxy.soTimeout = 20_000
                row.performClick()
                val held = proxy.accept()
                // The second press, made while the proxy holds the connection open, cancels. The
                // label stays unchanged until the download thread ends.
                row.performClick()
                assertEquals("语音端点检测 · 0% · 取消", row.text)
                // Closing both sockets lets the cancelled download finish so the row can settle.
                held.close(); proxy.close()
                settle()
            } finally { System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort") }
        }
        assertEquals("已取消" to "语音端点检测 · 148 KB · 下载", ShadowToast.getTextOfLatestToast() to row.text)

        // Installing a zip directly turns the row into a delete action, and pressing it removes
        // the pack directory.
        VoiceModels.install(app, VoiceModels.pack("vad"), zip("silero_vad.int8.onnx" to ByteArray(8)))
        val installed = button(settings().window.decorView, "语音端点检测 · 213 KB · 删除")
        installed.performClick()
        assertEquals("语音端点检测 · 148 KB · 下载", installed.text)
        assertFalse(VoiceModels.packDir(app, "vad").exists())
    }

    @Test
    fun fetchResumesChecksAndInstallsFromLocalServer() {
        val file = zip("silero_vad.int8.onnx" to java.util.Random(1).let { r -> ByteArray(3000).also(r::nextBytes) })
        val archive = file.readBytes()
        val ranges = mutableListOf<String?>()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/voice/") { exchange ->
            val range = exchange.requestHeaders.getFirst("Range").also { ranges += it }
            // The handler accepts only an open-ended "bytes=N-" range. For it, it replies 206 with
            // the tail and a Content-Range; otherwise it sends 200 with the whole archive.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            if (from > 0) exchange.responseHeaders.add("Content-Range", "bytes $from-${archive.size - 1}/${archive.size}")
            exchange.sendResponseHeaders(if (from > 0) 206 else 200, (archive.size - from).toLong())
            exchange.responseBody.use { it.write(archive, from, archive.size - from) }
        }
        server.start()
        try {
            val base = listOf("http://127.0.0.1:${server.address.port}/voice/")
            val good = VoicePack("vad", "t", "voice-vad.zip", VoiceModels.sha256(file), file.length(), 1, true)
            // A 1000-byte vad.part already present makes fetch ask only for the rest, as the
            // recorded Range shows.
            File(VoiceModels.root(app).apply { mkdirs() }, "vad.part").writeBytes(archive.copyOf(1000))
            VoiceModels.fetch(app, good, base)
            assertEquals(listOf<String?>("bytes=1000-"), ranges)
            // A finished install records the pack's sha256 in .installed.
            assertEquals(good.sha256, File(VoiceModels.packDir(app, "vad"), ".installed").readText())
            assertEquals(3000L, File(VoiceModels.packDir(app, "vad"), "silero_vad.int8.onnx").length())

            VoiceModels.delete(app, "vad"); ranges.clear()
            // The digest here differs from the file's, so the check after download must fail.
            val bad = good.copy(sha256 = "0".repeat(64))
            assertTrue(runCatching { VoiceModels.fetch(app, bad, base) }.exceptionOrNull() is SecurityException)
            // Both requests carry no Range header. A failed check leaves neither the pack
            // directory nor the partial file.
            assertEquals(listOf<String?>(null, null), ranges)
            assertFalse(VoiceModels.packDir(app, "vad").exists() || File(VoiceModels.root(app), "vad.part").exists())
        } finally { server.stop(0) }
    }

    @Test
    fun sherpaDictationUsesHotwordsAndPunctuation() {
        // Reflection sets VoiceRuntime's private static library to null and loaded to false, so
        // the runtime is loaded again from the pack installed below.
        for (field in listOf("library", "loaded")) VoiceRuntime::class.java.getDeclaredField(field).apply { isAccessible = true }.set(null, if (field == "loaded") false else null)
        val tokens = (listOf("<blk>") + List(19) { "x$it" } + listOf("词", "雨", "语")).mapIndexed { i, t -> "$t $i" }.joinToString("\n").toByteArray()
        val library = File(System.getProperty("java.library.path"), VoiceRuntime.LIBRARY).readBytes()
        VoiceModels.install(app, VoiceModels.pack("runtime"), zip(VoiceRuntime.LIBRARY to library))
        VoiceModels.install(app, VoiceModels.pack("vad"), zip("silero_vad.int8.onnx" to ByteArray(1)))
        VoiceModels.install(app, VoiceModels.pack("stream"), zip("encoder.int8.onnx" to ByteArray(1), "decoder.int8.onnx" to ByteArray(1),
            "joiner.int8.onnx" to ByteArray(1), "tokens.txt" to tokens))
        // The user dictionary entry supplies the hotword 词语.
        File(app.filesDir, "UserData").apply { mkdirs() }.resolve("user_dict.txt").writeText("ci yu\t词语\t5\n")
        // 2000 Hz is line 20 (词); 2150 Hz lies between 雨 and 语, and the hotword 词语 picks 语.
        play(2000, 0, 2150, 0)
        dictate("zh-CN")
        until { results.isNotEmpty() }
        // The full stop 。 is added by punctuation because the text is not Latin.
        assertEquals(listOf("词语。"), results)
        assertEquals("词语", File(app.cacheDir, "voice-hotwords.txt").readText())
    }

    @Test
    fun systemDictationAsksForTheRequestedLanguage() {
        VoiceSettings.setEngine(app, "system")
        val panel = dictate("en-US")
        screen(panel.contentView, "voice-panel")
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
        val shadow = Shadow.extract<ShadowSpeechRecognizer>(recognizer)
        // The recognizer intent carries the requested language tag unchanged.
        assertEquals("en-US", shadow.lastRecognizerIntent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))
        shadow.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello world")) })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("hello world"), results)
        // Delivering the recognizer's results closes the panel.
        assertFalse(panel.isShowing)
    }

    @Test
    fun cloudDictationSendsWavToServer() {
        TranscriptionServer("sk-test").use { server ->
            TranscriptionServer.trust()
            VoiceSettings.setEngine(app, "cloud")
            // The model is left empty.
            VoiceSettings.setCloud(app, server.url, "", "sk-test")
            // 800 Hz and 900 Hz are the server's letters h and i.
            play(800, 0, 900, 0)
            dictate("en-US")
            until { results.isNotEmpty() }
            assertEquals(listOf("hi"), results)
            // The request uses "whisper-1" as its model and "en" as the language taken from
            // "en-US".
            assertEquals(listOf(mapOf("model" to "whisper-1", "language" to "en", "file" to "960512 samples")), server.requests)
        }
    }

    @Test
    fun cancelAndDismissDeliverNothing() {
        VoiceSettings.setEngine(app, "system")
        dictate("zh-CN").dismiss()
        val recognizer = Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // Dismissing the panel destroys the recognizer, so results triggered afterwards must not
        // reach the callback.
        assertTrue(recognizer.isDestroyed)
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("晚了")) })

        VoiceSettings.setEngine(app, "cloud")
        VoiceSettings.setCloud(app, "https://127.0.0.1:9/", "", "")
        val controller = VoiceController(app)
        // start() returns null when it accepts the HTTPS endpoint.
        assertNull(controller.start("zh-CN", object : VoiceCallback { override fun onFinal(text: String, error: String?) { results += error.orEmpty() } }))
        controller.cancel()
        // The wait lets the cancelled request end; its error must still not be delivered.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<String>(), results)
    }

    @Test
    fun unavailableEngineFallsBackOrGivesItsReason() {
        val controller = VoiceController(app)
        // resolve() picks the system engine first.
        assertEquals("system", controller.resolve().first?.id)
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
        val panel = dictate("zh-CN")
        // With on-device recognition unavailable, the panel's first line asks for the offline
        // voice pack.
        assertEquals("请下载离线语音包", ((panel.contentView as LinearLayout).getChildAt(0) as android.widget.TextView).text)
    }
}
