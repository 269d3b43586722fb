/*
 * Robolectric tests that type through KeyboardHost in the nine-key, stroke, wubi, double pinyin
 * and handwriting modes, plus pinyin's symbol, English and correction candidates. Most tests write
 * their settings with keyboardPrefs before building KeyboardHost, because the host starts input in
 * its constructor; the wubi test also changes settings mid-way, and they take effect on later
 * keys. layout saves a custom letters page whose keys press() reaches by their key_src tag. For
 * row 0 that tag is the slot index, and for row 1 it is 1000 plus the index. Each test then checks
 * the offered candidates and the editor's committed text.
 */
package com.alvarex.ime

import android.view.View
import android.view.inputmethod.EditorInfo
import android.text.InputType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The local input modes and pinyin helpers, typed on the keyboard over the shipped assets. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class InputDataTest {
    /** Saves [keys] as the keyboard's letters page with a SPACE row, as the layout editor does. */
    private fun layout(keyboard: String, vararg keys: String) = KeyboardLayouts.saveCustom(RuntimeEnvironment.getApplication(),
        keyboard, "letters", listOf(keys.map { KeySlot(it) }, listOf(KeySlot("SPACE"), KeySlot("DEL"))))

    /** Taps the keys of the saved row by their place (key [i] of row 0). */
    private fun KeyboardHost.press(keys: List<Int>) = keys.forEach { i -> touch(views().first { it.getTag(R.id.key_src) == i }) }

    @Test
    fun nineKeyTypesDigitsIntoItsTable() {
        // The built-in pad's keys are hidden strings ("@N0" placeholders): a saved layout holds them.
        layout("nine", "2\nabc", "4\nghi", "6\nmno")
        keyboardPrefs("mode" to "nineKey")
        val host = KeyboardHost()
        // Index 2 is the 6/mno key and index 1 is the 4/ghi key, so the digits are 6 then 4, which
        // offer 你 and 你好.
        host.press(listOf(2, 1))
        assertTrue(host.has("你") && host.has("你好"))
        // Clicking 泥 shows that a candidate other than 你 can be committed.
        host.click("泥")
        assertEquals("泥", host.text)
    }

    @Test
    fun strokeKeysTypeIntoItsTable() {
        // The stroke row's map from 一丨丿丶乛 to h s p n z is a hidden string: keys named by the codes stand in.
        layout("stroke", "h", "s", "p", "n", "z")
        keyboardPrefs("mode" to "stroke")
        val host = KeyboardHost()
        // Indexes 1 and 4 are the s and z keys; that code offers 口 and 中.
        host.press(listOf(1, 4))
        assertTrue(host.has("口") && host.has("中"))
        // 0 and 1 add h and s. 1000 is row 1's first slot, SPACE, which leaves 中 committed.
        host.press(listOf(0, 1, 1000))
        assertEquals("中", host.text)
    }

    @Test
    fun wubiCodesFifthKeyUniqueCodeAndWildcard() {
        keyboardPrefs("mode" to "wubi", "wubiFifth" to true)
        val host = KeyboardHost()
        // w alone offers both 人 and 你.
        host.type("w")
        assertTrue(host.has("人") && host.has("你"))
        host.type("qiyg")
        // The text 你一 shows that w's first choice 你 was committed ahead of qiyg's 一.
        host.tap("SPACE")
        assertEquals("你一", host.text)
        keyboardPrefs("wubiUnique" to true, "wubiWildcard" to true)
        // With wubiUnique on, trnt commits 我 without SPACE.
        host.type("trnt")
        assertEquals("你一我", host.text)
        // With the wildcard on, wqzy still offers 你 but not 人.
        host.type("wqzy")
        assertTrue(host.has("你"))
        assertFalse(host.has("人"))
    }

    @Test
    fun wubiLearnsAChosenWordOutsidePrivateFields() {
        keyboardPrefs("mode" to "wubi")
        // IME_FLAG_NO_PERSONALIZED_LEARNING makes this field private: choosing 你 for w is not
        // learned, so the next w plus SPACE still gives 人.
        val private = KeyboardHost(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING)
        private.type("w"); private.click("你")
        private.type("w"); private.tap("SPACE")
        assertEquals("你人", private.text)
        private.finish()
        val host = KeyboardHost()
        // In a normal field the same choice is learned, and the next w plus SPACE gives 你.
        host.type("w"); host.click("你")
        host.type("w"); host.tap("SPACE")
        assertEquals("你你", host.text)
    }

    @Test
    fun wubiMixedTakesPinyinFromTheSecondEngine() {
        keyboardPrefs("mode" to "wubi", "wubiMixed" to true)
        val host = KeyboardHost()
        // With wubiMixed on, pinyin typed in wubi mode still commits 你好 on SPACE.
        host.type("nihao")
        host.tap("SPACE")
        assertEquals("你好", host.text)
    }

    @Test
    fun doublePinyinSchemeTheEngineLacksRunsFromItsTable() {
        keyboardPrefs("doubleScheme" to "abc")
        val host = KeyboardHost()
        // In the abc scheme, as offers 中 and go gives 国.
        host.type("as")
        assertTrue(host.has("中"))
        host.type("go"); host.tap("SPACE")
        assertEquals("中国", host.text)
    }

    @Test
    fun handwritingIsRecognisedAfterTheInkDelayAndPicked() {
        keyboardPrefs("mode" to "handwriting")
        val host = KeyboardHost()
        val pad = host.views().single { it is HandwritingCanvas }
        fun stroke(x: Float, y: Float, dx: Float, dy: Float) {
            val at = IntArray(2).also(pad::getLocationInWindow)
            host.touch(pad, dx * pad.width, dy * pad.height, at = floatArrayOf(at[0] + x * pad.width, at[1] + y * pad.height))
        }
        // Strokes are given in fractions of the canvas: a horizontal line from (0.3, 0.5) across
        // 0.4 of the width, then a vertical line from (0.5, 0.1) down 0.8 of the height.
        stroke(.3f, .5f, .4f, 0f)
        stroke(.5f, .1f, 0f, .8f)
        // Nothing is offered right after the strokes. settle(300) advances the main looper by 300
        // ms, and 十 appears only then.
        assertFalse(host.has("十"))
        host.settle(300)
        host.click("十")
        assertEquals("十", host.text)
    }

    @Test
    fun pinyinOffersSymbolsEnglishWordsAndTypoCorrections() {
        keyboardPrefs("pinyinSymbols" to true, "pinyinEnglish" to true, "pinyinCorrection" to true)
        val host = KeyboardHost()
        host.type("duigou")
        // duigou offers the symbol ✓.
        host.click("✓")
        host.type("hello")
        // English words and corrected pinyin are labelled: hello carries 英文, and the mistyped
        // nihoa is offered as 你好 with nihao.
        host.click("hello  英文")
        host.type("nihoa")
        host.click("你好  nihao")
        assertEquals("✓hello你好", host.text)
    }
}
