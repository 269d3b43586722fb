/*
 * Keeps the default letter order, falls back to it for invalid input and splits an order into
 * rows.
 */
package com.alvarex.ime

// Letter arrangements for the 26-key full-letter layout.
object LetterLayout {
    const val STANDARD = "qwertyuiopasdfghjklzxcvbnm"

    fun validated(value: String?): String = value?.takeIf {
        it.length == STANDARD.length && it.toSet() == STANDARD.toSet()
    } ?: STANDARD

    /**
     * Splits into rows of 10, 9 and 7; needs at least 19 characters.
     */
    fun rows(value: String): List<String> = listOf(value.take(10), value.substring(10, 19), value.substring(19))
}
