/*
 * Builds a hotword file for the recognizer from the user dictionary. file reads the model's
 * single-character tokens, passes the dictionary lines to select, and writes the result to the
 * cache directory. Any exception makes file return null.
 */
package com.alvarex.ime

import android.content.Context
import java.io.File

/** 识别热词：从用户词库中选出每个字都在模型 token 表里的汉字词。 */
object VoiceHotwords {
    const val LIMIT = 200

    /** 从用户词库筛出热词写入缓存文件；没有可用热词或出错时返回 null。 */
    fun file(context: Context, tokensPath: String): File? = runCatching {
        // Returns null before touching the cache file when user_dict.txt is absent.
        if (!File(File(context.filesDir, "UserData"), "user_dict.txt").isFile) return null
        val file = File(context.cacheDir, "voice-hotwords.txt")
        // 模型 token 文件第一列即 token；热词的每个字都必须在其中。
        val tokens = File(tokensPath).useLines {
            it.map { line -> line.substringBefore(' ') }.filter { token -> token.length == 1 }.toHashSet()
        }
        val words = select(UserDataBackup(File(context.filesDir, "UserData")).dictionaryText().lineSequence(), tokens)
        // The file is overwritten even when the list is empty, but only a non-empty list returns
        // it.
        file.writeText(words.joinToString("\n"))
        file.takeIf { words.isNotEmpty() }
    }.getOrNull()

    /** 词库行以 \t 分列，第 2 列为词、第 3 列为频次；同词频次相加，取频次降序前 [LIMIT] 个多字词。 */
    internal fun select(lines: Sequence<String>, tokens: Set<String>): List<String> =
        lines.mapNotNull { line ->
            val cols = line.split('\t')
            val word = cols.getOrNull(1)?.trim() ?: return@mapNotNull null
            val freq = cols.getOrNull(2)?.trim()?.toLongOrNull() ?: return@mapNotNull null
            // For example, lines "x\t你好\t3" and "y\t你好\t2" merge into 你好 with 5. Single
            // characters, non-Han text and characters missing from tokens are skipped, and ties
            // sort by word.
            if (freq <= 0 || word.length < 2 || word.any {
                    Character.UnicodeScript.of(it.code) != Character.UnicodeScript.HAN
                } || word.any { it.toString() !in tokens }) return@mapNotNull null
            word to freq
        }.groupBy({ it.first }, { it.second })
            .map { (word, freq) -> word to freq.sum() }
            .sortedWith(compareByDescending<Pair<String, Long>> { it.second }.thenBy { it.first })
            .take(LIMIT)
            .map { it.first }
}
