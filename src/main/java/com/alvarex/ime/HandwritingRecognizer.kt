/*
 * Matches drawn strokes against character templates read from a binary asset. load groups the
 * templates by stroke count; recognize takes the group with the same count, turns the strokes into
 * a vector with normalize and quantize, and ranks templates by summed squared difference. The
 * templates do not change after loading.
 */
package com.alvarex.ime

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStream
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Stroke matcher over a compact binary template asset. Each stroke is resampled into a square grid
 * and quantized to one byte per axis, then compared with the templates of the same stroke count
 * using total squared error.
 */
class HandwritingRecognizer private constructor(private val templates: Map<Int, List<Template>>) {
    fun recognize(strokes: List<FloatArray>): List<String> {
        val candidates = templates[strokes.size] ?: return emptyList()
        val sample = normalize(strokes)
        val scored = candidates.map { template ->
            var sum = 0
            for (index in sample.indices) {
                // Masking with 0xFF reads the signed template byte as 0..255, the range quantize
                // produces; both arrays have strokes.size * 16 entries.
                val diff = sample[index] - (template.points[index].toInt() and 0xFF)
                sum += diff * diff
            }
            template.codePoint to sum
        }
        // The limit grows with vector length: one stroke gives 16 values, so a template is kept
        // only if its total is below 16 * 2700 = 43200.
        return scored
            .filter { it.second < sample.size * MAX_MEAN_SQUARE_ERROR }
            .sortedBy { it.second }
            .take(16)
            .map { String(Character.toChars(it.first)) }
    }

    /**
     * One bounding box covers all strokes, so their relative positions survive; each stroke is
     * then resampled into SAMPLES points evenly spaced along its path, laid out as stroke, slot,
     * x, y.
     */
    private fun normalize(strokes: List<FloatArray>): IntArray {
        var left = Float.POSITIVE_INFINITY; var top = Float.POSITIVE_INFINITY
        var right = Float.NEGATIVE_INFINITY; var bottom = Float.NEGATIVE_INFINITY
        strokes.forEach { stroke -> for (i in stroke.indices step 2) {
            left = min(left, stroke[i]); right = max(right, stroke[i])
            top = min(top, stroke[i + 1]); bottom = max(bottom, stroke[i + 1])
        } }
        val cx = (left + right) / 2f; val cy = (top + bottom) / 2f
        // The longer side keeps the aspect ratio; the floor of 1 avoids dividing by zero when all
        // points coincide.
        val size = max(max(right - left, bottom - top), 1f)
        val out = IntArray(strokes.size * SAMPLES * 2)
        strokes.forEachIndexed { strokeIndex, points ->
            val distances = DoubleArray(points.size / 2)
            for (i in 1 until distances.size) {
                distances[i] = distances[i - 1] + hypot(
                    (points[i * 2] - points[i * 2 - 2]).toDouble(),
                    (points[i * 2 + 1] - points[i * 2 - 1]).toDouble(),
                )
            }
            val length = distances.last()
            var cursor = 1
            for (slot in 0 until SAMPLES) {
                // With length 14, slot 3 lands at 14 * 3 / 7 = 6 and slot 7 at the end.
                val distance = length * slot / (SAMPLES - 1)
                // cursor only moves forward and stops at the last index, so next always names an
                // existing point.
                while (cursor < distances.lastIndex && distances[cursor] <= distance) cursor++
                val previous = if (length == 0.0) 0 else cursor - 1
                val next = if (length == 0.0) 0 else cursor
                val span = distances[next] - distances[previous]
                val ratio = if (span == 0.0) 0f else ((distance - distances[previous]) / span).toFloat()
                val x = points[previous * 2] + (points[next * 2] - points[previous * 2]) * ratio
                val y = points[previous * 2 + 1] + (points[next * 2 + 1] - points[previous * 2 + 1]) * ratio
                val index = (strokeIndex * SAMPLES + slot) * 2
                out[index] = quantize(x, cx, size)
                out[index + 1] = quantize(y, cy, size)
            }
        }
        return out
    }

    /**
     * The center maps to the middle of 0..255 and the edges of the longer side to 0 and 255, so a
     * point at left gives (-0.5 + 0.5) * 255 = 0.
     */
    private fun quantize(value: Float, center: Float, size: Float): Int =
        (((value - center) / size + .5f) * 255f).roundToInt().coerceIn(0, 255)

    private data class Template(val codePoint: Int, val points: ByteArray)

    companion object {
        private const val SAMPLES = 8
        private const val MAX_MEAN_SQUARE_ERROR = 45 * 60
        const val ASSET = "Handwriting/medians.bin"

        @Throws(IOException::class)
        fun load(source: InputStream): HandwritingRecognizer {
            val input = DataInputStream(if (source is BufferedInputStream) source else BufferedInputStream(source))
            check(input.readInt() == 0x43485731) { "Unknown handwriting template format" }
            input.readFully(ByteArray(input.readUnsignedShort()))
            val grouped = mutableMapOf<Int, MutableList<Template>>()
            // Reads records until a clean end of stream: a 32-bit big-endian code point, a
            // stroke-count byte, then count * 16 point bytes.
            while (input.read().also { lead -> if (lead != -1) {
                val codePoint = lead shl 24 or (input.readUnsignedByte() shl 16) or input.readUnsignedShort()
                val count = input.readUnsignedByte()
                val points = ByteArray(count * SAMPLES * 2).also(input::readFully)
                grouped.getOrPut(count) { mutableListOf() }.add(Template(codePoint, points))
            } } != -1) Unit
            return HandwritingRecognizer(grouped)
        }
    }
}
