package com.alvarex.ime

import android.content.Context
import java.io.File

/**
 * The user's own 五笔 words, one file a table in the app's files:
 * wubi-user/<table>.tsv with lines code<TAB>text<TAB>count<TAB>time.
 */
class WubiUserLexicon(private val context: Context) {
    private class Entry(val code: String, val text: String, var count: Int, var time: Long)

    private val tables = HashMap<String, MutableList<Entry>>()

    private fun file(table: String) = File(context.filesDir, "wubi-user/$table.tsv")

    private fun entries(table: String) = tables.getOrPut(table) {
        val file = file(table)
        if (!file.isFile) mutableListOf() else file.readLines().mapNotNull { line ->
            val fields = line.split('\t')
            if (fields.size < 4) null else Entry(fields[0], fields[1], fields[2].toIntOrNull() ?: 1, fields[3].toLongOrNull() ?: 0L)
        }.toMutableList()
    }

    /**
     * Words whose code starts with [code] (or equals it when [exact]); with [wildcard], z matches
     * any key. The latest used come first, then the most used.
     */
    @Synchronized
    fun candidates(table: String, code: String, exact: Boolean, wildcard: Boolean): List<String> =
        entries(table).filter { (!exact || it.code.length == code.length) && WubiCommitPolicy.matches(it.code, code, wildcard) }
            .sortedWith(compareByDescending<Entry> { it.time }.thenByDescending { it.count })
            .map { it.text }.distinct()

    /** Learns [text] under its full [code] and saves the table. */
    @Synchronized
    fun record(table: String, code: String, text: String) {
        val list = entries(table)
        val entry = list.firstOrNull { it.code == code && it.text == text } ?: Entry(code, text, 0, 0L).also { list += it }
        entry.count++
        entry.time = System.currentTimeMillis()
        UserDataBackup.writeAtomic(file(table), list.joinToString("") { "${it.code}\t${it.text}\t${it.count}\t${it.time}\n" })
    }
}
