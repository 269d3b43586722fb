/*
 * Robolectric tests of NativeEngine against installed data and a user directory under filesDir.
 * type feeds each letter to step(0, code) and returns the state after the last key; the tests then
 * read preedit, candidates, more, commit, eaten and chinese from the states that step returns.
 * step(1, i) commits candidate i of the shown page, as the assertions show: index 0 of shi gives
 * 是, and index 2 of shijian gives 实践. Tests that check saved data close the engine with use and
 * open a new engine to read it back.
 */
package com.alvarex.ime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NativeEngineTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The directory is created up front so that tests can write user files into it before an
     * engine opens.
     */
    private val userDir = File(app.filesDir, "UserData").also(File::mkdirs)

    // As the service creates it: installed data, the user dir, learning on or off.
    private fun engine(learn: Boolean = true) = NativeEngine(NativeEngine.installData(app), userDir, learn)

    /**
     * Each letter goes in as its upper-case code, so s is sent as 83.
     */
    private fun NativeEngine.type(keys: String) = keys.map { step(0, it.uppercaseChar().code) }.last()

    @Test
    fun syllablePagesForwardAndBack() = engine().use { engine ->
        val first = engine.type("shi")
        assertEquals("shi", first.preedit)
        // Pages hold five candidates; more is true while later pages exist.
        assertEquals(listOf("是", "时", "事", "十", "使"), first.candidates)
        assertTrue(first.more)
        // move(2) reaches the last page, which holds 师. move(3) returns false because there is no
        // page beyond it.
        assertTrue(engine.move(2))
        assertEquals(listOf("试", "师", "时间", "事件", "实践"), engine.step().candidates)
        assertFalse(engine.step().more)
        assertFalse(engine.move(3))
        assertTrue(engine.move(0))
        // Back on page 0, a step with no key gives the same state as the first one, except that
        // eaten is false.
        assertEquals(first.copy(eaten = false), engine.step())
        assertEquals("是", engine.step(1, 0).commit)
    }

    @Test
    fun twoSyllablePhraseAndPartialPick() = engine().use { engine ->
        val state = engine.type("shijian")
        assertEquals("shi'jian", state.preedit)
        assertEquals(listOf("时间", "事件", "实践", "是", "时"), state.candidates)
        // A word for the first syllable commits and leaves the rest composing.
        val rest = engine.step(1, 3)
        assertEquals("是" to "jian", rest.commit to rest.preedit)
        val done = engine.step(1, 0)
        assertEquals("见" to "", done.commit to done.preedit)
        // The two picks are learned as one phrase.
        assertEquals("是见", engine.type("shijian").candidates.first())
    }

    @Test
    fun learnedPhraseIsSavedAndRanksFirst() {
        // The file starts with a comment line, which must still be first after the engine saves.
        File(userDir, "user_dict.txt").writeText("# kept\n")
        engine().use { it.type("shijian"); assertEquals("实践", it.step(1, 2).commit); it.step(10) }
        assertEquals("实践", engine().use { it.type("shijian").candidates.first() })
        val lines = UserDataBackup(userDir).dictionaryText().lines()
        assertEquals("# kept", lines.first())
        // A saved entry is the pinyin with spaces, a tab, the word, a tab, a count of 1, a tab and
        // a number.
        assertTrue(lines.any { it.matches(Regex("shi jian\t实践\t1\t\\d+")) })
    }

    @Test
    fun staleUserDataIsNotOverwritten() = engine().use { engine ->
        UserDataBackup(userDir).replaceSyncedDictionary("ni\t泥\t5\t1")
        engine.type("shijian")
        engine.step(1, 2)
        engine.step(10)
        assertEquals("ni\t泥\t5\t1", File(userDir, "user_dict.txt").readText())
    }

    @Test
    fun noLearningSavesNothing() {
        engine(learn = false).use { it.type("shijian"); it.step(1, 2); it.step(10) }
        // With learning off, no user_dict.txt is written, and a new engine still ranks 时间 first.
        assertFalse(File(userDir, "user_dict.txt").exists())
        assertEquals("时间", engine().use { it.type("shijian").candidates.first() })
    }

    @Test
    fun phraseOfferedAfterReload() = engine().use { engine ->
        File(userDir, "phrases.txt").writeText("dz\t北京市\\n海淀区\n")
        engine.step(12)
        assertEquals("北京市\n海淀区", engine.type("dz").candidates.first())
        assertEquals("北京市\n海淀区", engine.step(1, 0).commit)
    }

    @Test
    fun uneatenKeysAndQueryWithoutEffect() = engine().use { engine ->
        assertFalse(engine.step(0, '1'.code).eaten)
        val typed = engine.type("ni")
        assertEquals(typed.copy(eaten = false), engine.step())
        assertEquals(engine.step(), engine.step())
        assertFalse(engine.step(3).chinese)
        assertFalse(engine.step(0, 'A'.code).eaten)
    }

    @Test
    fun missingDictionaryFailsAtFirstStep() {
        val engine = NativeEngine(File(app.filesDir, "missing"), null, true)
        // Building the engine on a missing data dir does not throw; the IllegalStateException
        // comes at the first step.
        assertThrows(IllegalStateException::class.java) { engine.step() }
    }

    @Test
    fun configSetsDoublePinyinAndTraditional() = engine().use { engine ->
        EngineConfig.write(app, KeyboardPreferences(app).apply {
            traditional = true
            selectDoubleScheme(DoublePinyinScheme.XIAOHE)
        })
        // The config enables traditional output and the XIAOHE scheme. Once it is loaded from its
        // path, vsgo reads as vs'go with 中國 first.
        engine.step(9, argument = File(userDir, "config.ini").path)
        val state = engine.type("vsgo")
        assertEquals("vs'go", state.preedit)
        assertEquals("中國", state.candidates.first())
    }
}
