/*
 * One emoji row; label shows the first keyword, falling back to name.
 */
package com.alvarex.ime

data class EmojiEntry(
    val category: String,
    val text: String,
    val name: String,
    val keywords: String,
    val pinyin: String
) {
    val label get() = keywords.substringBefore('|').ifEmpty { name }
}
