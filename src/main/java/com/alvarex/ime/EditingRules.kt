/*
 * Fixed editing rules: paired closing symbols, when a trailing space may become a period, and code
 * and link snippets pulled from text.
 */
package com.alvarex.ime

object EditingRules {
    private val pairs = mapOf(
        "(" to ")", "[" to "]", "{" to "}", "<" to ">",
        "" to "", "" to "", "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "\"" to "\"",
        "'" to "'", "" to "", "" to "", "" to "", "" to "", "" to "",
        "" to ""
    )
    private val code = Regex("", RegexOption.IGNORE_CASE)
    private val url = Regex("", RegexOption.IGNORE_CASE)

    fun closingSymbol(opening: String): String? = pairs[opening]
    /**
     * True only when a space directly follows a letter or digit: "ok " passes, while " " and "ok
     * " fail.
     */
    fun canInsertPeriod(before: CharSequence) =
        before.length >= 2 && before.last() == ' ' && before[before.length - 2].isLetterOrDigit()

    fun keyContents(source: String): List<String> {
        val values = mutableListOf<String>()
        code.findAll(source).take(4).forEach { values += it.groupValues[1] }
        url.findAll(source).take(4).forEach { values += it.value.trimEnd(*charArrayOf()) }
        // At most eight values, code matches first, with duplicates dropped in first-seen order.
        return values.distinct()
    }
}
