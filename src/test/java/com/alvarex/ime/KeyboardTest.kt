/*
 * Robolectric tests of keyboard behaviour through KeyboardHost: candidates and paging, language
 * and shift state, Enter, delete, space gestures, the menu cards, and the clipboard, phrase, voice
 * and symbol panels. Tests that need settings write them with keyboardPrefs before building the
 * host. They then tap keys by token or click shown views by text, and check the editor text, the
 * shown views, saved preferences, or the page of the next MainActivity started. copy sets the
 * primary clip through the system clipboard service, and startedPage reads the next started
 * activity's EXTRA_PAGE.
 */
package com.alvarex.ime

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.text.InputType
import android.view.inputmethod.EditorInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class KeyboardTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The clip is a plain-text entry with an empty label.
     */
    private fun copy(text: String) = app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", text))

    /**
     * nextStartedActivity takes the intent off Robolectric's queue, so each call reads the next
     * one; the result is null when no activity was started.
     */
    private fun startedPage(): String? = shadowOf(app).nextStartedActivity?.getStringExtra(MainActivity.EXTRA_PAGE)

    @Test
    fun opensInATextFieldAndAnAsciiField() {
        keyboardPrefs("clipboardPreview" to true)
        copy("secret")
        val text = KeyboardHost()
        // With clipboardPreview on, a text field shows the chip 粘贴 followed by the clip.
        assertTrue(text.has("q") && text.has("粘贴 secret"))
        text.finish()
        val email = KeyboardHost(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        // An email-address field shows no preview, and its letters go in as typed, with no pinyin
        // composing.
        assertFalse(email.has("粘贴 secret"))
        email.type("ni")
        assertEquals("ni", email.text)
    }

    @Test
    fun pinyinShowsCandidatesPagesOnAndPicksOne() {
        val host = KeyboardHost()
        host.type("shi")
        assertTrue(host.has("是"))
        // dockBounds is non-null here because the candidate bar is docked, as opposed to the null
        // in floating mode.
        assertTrue((host.key("q").parent.parent as KeyboardView).dockBounds() != null)
        // 师 is not on the first page.
        assertFalse(host.has("师"))
        // Scrolling the strip to its end asks for the next page: 师 is on the third.
        (host.find("是").parent.parent as android.view.View).scrollTo(10_000, 0); host.settle()
        host.click("师")
        assertEquals("师", host.text)
    }

    /** LANG's key can't be drawn (its label is an emptied literal), so its action is sent as the key sends it. */
    @Test
    fun languageToggleGoesThroughTheEngineAndIsRemembered() {
        keyboardPrefs("rememberLanguage" to true)
        val host = KeyboardHost()
        // action is called directly, and settle runs the work it posts.
        host.service.action("LANG"); host.settle()
        // English: the letters are typed as they are, auto-capitalised at the start of the field.
        host.type("ni")
        assertEquals("Ni", host.text)
        // With rememberLanguage on, the toggle stores lastChinese as false.
        assertFalse(app.getSharedPreferences("keyboard", 0).getBoolean("lastChinese", true))
        host.finish()
        // The next field starts in English too: no candidates for the letters.
        val next = KeyboardHost().apply { type("ni") }
        assertEquals("ni", next.text)
        assertFalse(next.has("你"))
    }

    @Test
    fun spacePicksTheFirstCandidateAndDoubleSpaceGivesAPeriod() {
        keyboardPrefs("doubleSpacePeriod" to true)
        val host = KeyboardHost()
        host.type("nihao"); host.tap("SPACE")
        assertEquals("你好", host.text)
        // Two more SPACE taps 100 ms apart leave a single 。 after 你好, with no space remaining.
        host.settle(100); host.tap("SPACE"); host.settle(100); host.tap("SPACE")
        assertEquals("你好。", host.text)
    }

    @Test
    fun enterRunsTheFieldsActionAndCommitsWhatIsComposed() {
        val host = KeyboardHost(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEND)
        val actions = mutableListOf<Int>()
        host.edit.setOnEditorActionListener { _, action, _ -> actions += action; true }
        // ENTER with nothing composed runs the field's send action. After ni, ENTER commits 你 and
        // runs it again, so two SEND actions are recorded.
        host.tap("ENTER")
        host.type("ni"); host.tap("ENTER")
        assertEquals("你", host.text)
        assertEquals(listOf(EditorInfo.IME_ACTION_SEND, EditorInfo.IME_ACTION_SEND), actions)
    }

    @Test
    fun deleteRemovesAWholeEmoji() {
        val host = KeyboardHost()
        // The text is a followed by four UTF-16 units forming one emoji; one DEL removes all four
        // units.
        host.edit.setText("a\uD83D\uDC4D\uD83C\uDFFD"); host.edit.setSelection(host.edit.length())
        host.tap("DEL")
        assertEquals("a", host.text)
    }

    @Test
    fun englishWordsAreCorrectedOnSpaceAndGlideTypesAWord() {
        keyboardPrefs("startChinese" to false, "englishCorrection" to true, "glideTyping" to true)
        val host = KeyboardHost()
        // teh is corrected to the on SPACE, and a trailing space is kept.
        host.type("teh"); host.tap("SPACE")
        assertEquals("the ", host.text)
        // The glide presses h, moves over e, l and o in turn, and lifts, adding hello after the
        // space.
        host.touch(host.key("h"), over = listOf("e", "l", "o").map(host::key))
        assertEquals("the hello", host.text)
    }

    @Test
    fun shiftTypesOneCapitalAndDoubleShiftLocksCaps() {
        keyboardPrefs("startChinese" to false)
        val host = KeyboardHost()
        host.tap("SHIFT"); host.type("ab")
        host.settle(1000); host.tap("SHIFT"); host.tap("SHIFT"); host.type("cd")
        // One SHIFT capitalises only the next letter, giving Ab. After a 1 s pause, two SHIFT taps
        // lock caps, so c and d both come out upper-case.
        assertEquals("AbCD", host.text)
    }

    @Test
    fun slidingOnTheSpaceBarMovesTheCursor() {
        val host = KeyboardHost()
        host.edit.setText("abcdef"); host.edit.setSelection(6)
        // A 70 px leftward slide from the centre of SPACE moves the cursor from 6 to 3.
        host.touch(host.key("SPACE"), dx = -70f)
        assertEquals(3, host.edit.selectionStart)
    }

    @Test
    fun bracketsArePairedAndFullWidthAppliesInChinese() {
        keyboardPrefs("pairedSymbols" to true)
        val host = KeyboardHost()
        host.tap("(")
        // ( inserts a pair, (), with the cursor between the two brackets.
        assertEquals("()", host.text); assertEquals(1, host.edit.selectionStart)
        host.tap("MENU"); host.click("全角")
        keyboardPrefs("pairedSymbols" to false)
        host.tap("(")
        // With full width on and pairing off, ( inserts （ at the cursor inside the earlier pair,
        // giving (（).
        assertEquals("(（)", host.text)
    }

    @Test
    fun traditionalCardSwitchesTheScript() {
        val host = KeyboardHost()
        host.tap("MENU"); host.click("繁体输入")
        host.type("guo"); host.tap("SPACE")
        assertEquals("國", host.text)
    }

    @Test
    fun quickCardsDoWhatTheySay() {
        keyboardPrefs("voiceInput" to true)
        val host = KeyboardHost()
        host.tap("MENU")
        host.click("单手模式")
        val keys = host.key("q").parent.parent as KeyboardView
        // One-handed mode pads the right side by more than 18% of the keyboard's width.
        assertTrue(keys.paddingRight > keys.width * 0.18f)
        host.tap("MENU"); host.click("键盘布局"); host.click("五笔")
        assertEquals("wubi", KeyboardPreferences(app).mode)
        // Each card starts MainActivity with the paired page name as its page extra.
        for ((card, page) in listOf("外观主题" to "Look", "手势定制" to "Gestures", "输入偏好" to "Input", "按键与触感" to "Keys", "全部设置" to "Home")) {
            host.tap("MENU"); host.click(card)
            assertEquals(page, startedPage())
        }
        host.tap("MENU"); host.click("语音输入")
        assertEquals("Input", startedPage())
        host.tap("MENU"); host.click("常用语")
        // With no phrases saved, the phrase panel shows its empty-state text. With no text on the
        // clipboard, the clipboard panel shows its own.
        assertTrue(host.has("暂无常用语 · 去添加"))
        host.start(); host.tap("MENU"); host.click("剪贴板")
        assertTrue(host.has("剪贴板暂无文本 · 刷新"))
    }

    @Test
    fun clipboardPanelListsACopyAndPastesIt() {
        copy("hello clip")
        val host = KeyboardHost()
        host.tap("CLIP"); host.click("hello clip")
        assertEquals("hello clip", host.text)
    }

    @Test
    fun phrasesPanelPastesAPhrase() {
        File(app.filesDir, "UserData").mkdirs()
        // A phrases file line is a code, a tab and the text, so dz maps to 我的地址.
        File(app.filesDir, "UserData/phrases.txt").writeText("dz\t我的地址\n")
        val host = KeyboardHost()
        host.tap("PHRASE"); host.click("我的地址")
        assertEquals("我的地址", host.text)
    }

    @Test
    fun voiceKeyAsksForTheMicrophoneThenTypesWhatIsHeard() {
        keyboardPrefs("voiceInput" to true)
        VoiceSettings.setEngine(app, "system")
        val host = KeyboardHost()
        host.tap("VOICE")
        // Without RECORD_AUDIO, VOICE shows this toast and opens the Input page.
        assertEquals("请先在输入偏好中授权麦克风", ShadowToast.getTextOfLatestToast())
        assertEquals("Input", startedPage())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        host.tap("VOICE"); host.click("开始说话")
        // The latest recognizer is given one result, and settle lets the result reach the editor.
        Shadow.extract<ShadowSpeechRecognizer>(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("hello world")) })
        host.settle()
        assertEquals("hello world", host.text)
    }

    @Test
    fun floatingBarShowsAndPicksWhenTheSettingAsks() {
        keyboardPrefs("candidateDock" to "floating")
        val host = KeyboardHost()
        host.type("ni")
        val keyboard = host.key("q").parent.parent as KeyboardView
        // In floating mode, dockBounds is null even while candidates are shown.
        assertEquals(null, keyboard.dockBounds())
        host.click("你")
        assertEquals("你", host.text)
    }

    @Test
    fun symbolPanelOpensAndInsertsARecentSymbol() {
        // The catalog's symbols are hidden strings: only symbols used before are listed.
        app.getSharedPreferences("symbol-panel", 0).edit().putString("items", "★").commit()
        val host = KeyboardHost()
        // Holding 123 for 600 ms opens the symbol panel. The touch is then sent at the point that
        // locate returns for ★.
        host.touch(host.key("123"), holdMs = 600)
        val panel = host.views().filterIsInstance<SymbolPanel>().single()
        val (x, y) = panel.locate("★")!!
        host.touch(panel, at = floatArrayOf(x, y))
        assertEquals("★", host.text)
    }
}
