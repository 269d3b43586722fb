/*
 * Loads a memory-mapped, tab-separated input table whose non-comment lines hold a code, a weight
 * and a text, and answers code queries with texts ranked by weight. The constructor records each
 * row's byte offset and weight, then builds a segment tree so the heaviest row in any row range is
 * found in logarithmic time. Queries binary-search the rows for the range matching a code, then
 * pull rows from a heap of sub-ranges in weight order until the limit is reached. In wubi modes, a
 * lazily built hash index maps a text back to its best code.
 */
package com.alvarex.ime

import android.content.Context
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.util.PriorityQueue

class LocalInputTable(val mode: String, private val bytes: ByteBuffer) {
    private val isWubi = mode == "wubi" || mode == "wubi98" || mode == "wubi06"
    private val rows: IntArray
    private val weights: DoubleArray
    private val leaves: Int
    // Segment tree: each node holds the index of the highest-weight row in its span.
    private val tree: IntArray
    /**
     * Sorting by hash first keeps all rows whose texts share a hash next to each other;
     * reverseLookup still compares the texts, because different texts can share a hash.
     */
    private val reverseIndex: LongArray by lazy(LazyThreadSafetyMode.NONE) {
        LongArray(rows.size) { row -> reverseKey(text(row), row) }.also { it.sort() }
    }

    init {
        val rowList = ArrayList<Int>()
        val weightList = ArrayList<Double>()
        var start = 0
        while (start < bytes.limit()) {
            var end = start
            while (end < bytes.limit() && bytes[end] != 10.toByte()) end++
            if (bytes[start] != '#'.code.toByte() && end > start) {
                val weightTab = tab(tab(start) + 1)
                rowList += start
                weightList += string(tab(start) + 1, weightTab).toDouble()
            }
            start = end + 1
        }
        rows = rowList.toIntArray()
        weights = weightList.toDoubleArray()
        // leaves is the smallest power of two not below the row count, for example 5 rows give 8
        // leaves; the unused leaves keep -1, which better() treats as empty.
        var size = 1
        while (size < rows.size) size *= 2
        leaves = size
        tree = IntArray(leaves * 2) { -1 }
        for (row in rows.indices) tree[leaves + row] = row
        // Parents are filled from the bottom up, so both children are final before a parent reads
        // them.
        for (node in leaves - 1 downTo 1) {
            tree[node] = better(tree[node * 2], tree[node * 2 + 1])
        }
    }

    constructor(context: Context, mode: String) : this(mode, mapAsset(context, mode))

    private fun tab(start: Int): Int {
        var index = start
        while (index < bytes.limit() && bytes[index] != 9.toByte()) index++
        return index
    }
    private fun string(start: Int, end: Int) = String(ByteArray(end - start) { bytes[start + it] })
    private fun code(row: Int) = string(rows[row], tab(rows[row]))
    private fun text(row: Int): String {
        val afterCode = tab(rows[row])
        val afterText = tab(afterCode + 1)
        val start = afterText + 1
        var end = start
        while (end < bytes.limit() && bytes[end] != 10.toByte()) end++
        return string(start, end)
    }
    /**
     * Lower bound: returns the first row whose code is not less than key. This needs the rows
     * sorted by code in String order.
     */
    private fun lower(key: String): Int {
        var low = 0
        var high = rows.size
        while (low < high) {
            val middle = (low + high) / 2
            if (code(middle) < key) low = middle + 1 else high = middle
        }
        return low
    }
    private fun better(left: Int, right: Int) = when {
        left < 0 -> right
        right < 0 -> left
        // On equal weights the left argument wins.
        weights[left] >= weights[right] -> left
        else -> right
    }
    /**
     * Bottom-up query over the half-open row range [start, end); it returns -1 when the range is
     * empty.
     */
    private fun maxRow(start: Int, end: Int): Int {
        var left = start + leaves
        var right = end + leaves
        var result = -1
        while (left < right) {
            if (left % 2 == 1) result = better(result, tree[left++])
            if (right % 2 == 1) result = better(result, tree[--right])
            left /= 2
            right /= 2
        }
        return result
    }

    fun candidates(code: String, limit: Int, wildcard: Boolean = false): List<String> =
        query(code, limit, exactOnly = false, wildcard = wildcard)
    fun exactCandidates(code: String, limit: Int, wildcard: Boolean = false): List<String> =
        query(code, limit, exactOnly = true, wildcard = wildcard)
    fun codeFor(text: String): String? = reverseLookup(text) { true }
    fun matchingCode(text: String, input: String, wildcard: Boolean = false): String? =
        reverseLookup(text) { WubiCommitPolicy.matches(it, input, wildcard) }

    private fun reverseLookup(text: String, matches: (String) -> Boolean): String? {
        if (!isWubi || text.isEmpty()) return null
        val target = reverseKey(text, 0)
        val reverse = reverseIndex
        // Because every row index is at least 0, a key built with row 0 lands at or before the
        // first entry with this hash.
        var index = reverse.binarySearch(target).let { if (it < 0) -it - 1 else it }
        var best: String? = null
        var bestRow = -1
        while (index < reverse.size && reverse[index].shr(32) == target.shr(32)) {
            val row = reverse[index].toInt()
            if (text(row) == text) {
                val code = code(row)
                // A longer code wins. At equal length, the new row wins only if its weight is
                // strictly higher, so ties keep the earlier row.
                if (matches(code) && (best == null || code.length > best.length ||
                        code.length == best.length && better(bestRow, row) == row)) {
                    best = code
                    bestRow = row
                }
            }
            index++
        }
        return best
    }

    // Text hash in the high 32 bits, row index in the low 32 bits.
    private fun reverseKey(text: String, row: Int) =
        (text.hashCode().toLong() shl 32) or row.toLong()

    private fun query(code: String, limit: Int, exactOnly: Boolean, wildcard: Boolean): List<String> {
        // 'z' acts as a wildcard only in wubi modes with wildcard set, and only then is it
        // accepted in the code.
        val fuzzyWubi = isWubi && wildcard && code.contains('z')
        val alphabet = when {
            mode == "nineKey" -> "23456789"
            mode == "stroke" -> "hspnz"
            mode.startsWith("double-pinyin-") && mode.endsWith("-9") -> "123456789"
            mode.startsWith("double-pinyin-") -> "abcdefghijklmnopqrstuvwxyz;"
            fuzzyWubi -> "abcdefghijklmnopqrstuvwxyz"
            else -> "abcdefghijklmnopqrstuvwxy"
        }
        val maxLength = if (isWubi) 4 else 64
        if (code.isEmpty() || code.length > maxLength || code.any { it !in alphabet } || limit <= 0) return emptyList()

        val result = LinkedHashSet<String>()
        if (fuzzyWubi) {
            val exact = ArrayList<IntRange>()
            val longer = ArrayList<IntRange>()
            val prefix = code.substringBefore('z')
            var row = lower(prefix)
            val upper = lower(prefix + '\u007f')
            while (row < upper) {
                val rowStart = rows[row]
                val rowEnd = tab(rowStart)
                val rowLength = rowEnd - rowStart
                // Matching rows are split into exact-length and longer codes, and runs of adjacent
                // rows are merged into one range each for emit().
                if (rowLength >= code.length && (!exactOnly || rowLength == code.length) &&
                    code.indices.all { code[it] == 'z' || code[it].code.toByte() == bytes[rowStart + it] }) {
                    val target = if (rowLength == code.length) exact else longer
                    val range = target.lastOrNull()
                    if (range != null && range.last + 1 == row) target[target.lastIndex] = range.first..row
                    else target += row..row
                }
                row++
            }
            emit(result, limit, exact)
            if (!exactOnly && result.size < limit) emit(result, limit, longer)
        } else {
            val start = lower(code)
            val end = lower(code + 1.toChar())
            emit(result, limit, listOf(start until end))
            if (!exactOnly && result.size < limit) {
                val fuzzyEnd = lower(code + '\u007f')
                emit(result, limit, listOf(end until fuzzyEnd))
            }
        }
        return result.toList()
    }

    /**
     * Each heap entry is a row range paired with its heaviest row. Popping an entry emits that
     * row's text and pushes the two sides around it, so texts come out in descending weight across
     * all ranges. Repeated texts fold into the set, and the loop then keeps going.
     */
    private fun emit(results: LinkedHashSet<String>, limit: Int, ranges: List<IntRange>) {
        val heap = PriorityQueue<Range>(
            compareByDescending<Range> { weights[it.row] }.thenBy { it.row }
        )
        fun push(start: Int, end: Int) {
            if (start < end) heap += Range(start, end, maxRow(start, end))
        }
        for (range in ranges) push(range.first, range.last + 1)
        while (heap.isNotEmpty() && results.size < limit) {
            val (start, end, row) = heap.remove()
            results += text(row)
            push(start, row)
            push(row + 1, end)
        }
    }

    private data class Range(val start: Int, val end: Int, val row: Int)

    private companion object {
        fun mapAsset(context: Context, mode: String): ByteBuffer {
            // The channel is mapped from the asset's offset and length inside the APK, which
            // requires the asset to be stored uncompressed; the mapping remains usable after the
            // streams close.
            return context.assets.openFd("InputTables/$mode.tsv").use { file ->
                FileInputStream(file.fileDescriptor).use { input ->
                    input.channel.map(FileChannel.MapMode.READ_ONLY, file.startOffset, file.declaredLength)
                }
            }
        }
    }
}
