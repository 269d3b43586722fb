package com.alvarex.ime

import android.icu.text.BreakIterator

object GraphemeEditing {
    /**
     * Length in UTF-16 units of the last grapheme cluster of [text], so one delete removes a whole
     * emoji, ZWJ sequence, flag or combining sequence. 0 for empty text.
     */
    fun lastClusterLength(text: String): Int {
        if (text.isEmpty()) return 0
        val breaks = BreakIterator.getCharacterInstance()
        breaks.setText(text)
        val end = breaks.last()
        return end - breaks.previous().coerceAtLeast(0)
    }
}
