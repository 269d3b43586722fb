package com.alvarex.ime

import android.text.InputType
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h720dp-xhdpi")
class KeyboardTest {
    @Test
    fun deleteRemovesAWholeEmoji() {
        val host = KeyboardHost()
        host.edit.setText("a\uD83D\uDC4D\uD83C\uDFFD"); host.edit.setSelection(host.edit.length())
        host.tap("DEL")
        assertEquals("a", host.text)
        screen(host.service.window.window!!.decorView, "keyboard")
    }
}
