/*
 * Writes keyboard preferences as a single [input] section of config.ini under the app's UserData
 * folder. The file goes through UserDataBackup.writeAtomic, and each setting becomes one key=value
 * line.
 */
package com.alvarex.ime

import android.content.Context
import java.io.File

object EngineConfig {
    val fuzzyPairs = listOf(
        "" to "", "" to "", "" to "", "" to "", "" to "", "" to "",
        "" to "", "" to "", "" to "", "" to "", "" to ""
    )

    fun write(context: Context, prefs: KeyboardPreferences) {
        // mkdirs ensures the folder exists before the write.
        val folder = File(context.filesDir, "UserData").apply { mkdirs() }
        // -1 means unset, so it writes shuangpin=false with scheme 0, while a stored 2 writes true
        // with scheme 2.
        val scheme = prefs.store.getInt("shuangpin", -1)
        UserDataBackup.writeAtomic(File(folder, "config.ini"), buildString {
            appendLine("[input]")
            appendLine("shuangpin=${scheme >= 0}")
            appendLine("shuangpin_scheme=${scheme.coerceAtLeast(0)}")
            appendLine("learn=${prefs.learn}")
            appendLine("traditional=${prefs.traditional}")
            appendLine("chinese_punct=${prefs.chinesePunctuation}")
            appendLine("use_doc_context=${prefs.documentContext}")
            appendLine("english_predict=${prefs.englishCompletion}")
            appendLine("english_words=${prefs.englishWords}")
            appendLine("smart_rank=${prefs.smartRank}")
            appendLine("start_chinese=${prefs.startChinese}")
            appendLine("date_time=${prefs.dateTime}")
            appendLine("number_mode=${prefs.numberMode}")
            appendLine("unicode_mode=${prefs.unicodeMode}")
            appendLine("predict_next=${prefs.predictNext}")
            appendLine("${prefs.emojiCandidates}")
            appendLine("phrases=${prefs.phrases}")
            // One line per fuzzy pair, keyed by its first element, with its value taken from
            // prefs.fuzzyActive.
            fuzzyPairs.forEach { (key, _) -> appendLine("fuzzy_$key=${prefs.fuzzyActive(key)}") }
        })
    }
}
