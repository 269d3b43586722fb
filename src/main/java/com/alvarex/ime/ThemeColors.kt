/*
 * Provides the color math behind skins: packing and reading ARGB channels, alpha blending, HSL and
 * HSV conversion, hex formatting and parsing, and WCAG-style luminance and contrast. Colors are
 * plain ARGB Ints throughout, and contrast ignores alpha by forcing it to 0xFF. guardCandidates
 * ties these together. It makes the inks opaque and checks each against its background with
 * contrast. Any ink that fails is swapped for white, near-black or a fixed gray, and the result
 * reports whether anything changed.
 */
package com.alvarex.ime

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 皮肤取色工具：颜色通道运算、对比度计算，以及候选字色的可读性兜底。
 */
object ThemeColors {

    // ---- 取色兜底用的灰阶（sRGB）---------------------------------------------------
    const val GRAY_ON_DARK = 0xFFA3A7AE.toInt()  // 深色底上的浅灰
    const val GRAY_ON_LIGHT = 0xFF6B6F76.toInt() // 浅色底上的深灰

    // guardCandidates(...) 使用的最低对比度。
    const val MIN_SELECTED_ON_BACKGROUND = 3.0
    const val MIN_UNSELECTED_ON_BACKGROUND = 3.0

    // 已选底色与背景同色时，已选字与未选字之间的最低对比度。
    const val MIN_SELECTED_VS_UNSELECTED = 1.6


    // ---- 颜色工具 ----------------------------------------------------------------

    /** 0..255 各通道组合成 ARGB。 */
    fun argb(a: Int, r: Int, g: Int, b: Int): Int =
        (a.coerceIn(0, 255) shl 24) or (r.coerceIn(0, 255) shl 16) or
            (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)
    /**
     * 按系数 [alpha] 调整颜色的透明度，保留 RGB，只改 alpha 通道。
     *
     * 倍率与结果都钳位在有效范围内，即使 [alpha] 越界也不会把透明度推出 0..255。
     */
    fun withAlpha(c: Int, alpha: Float): Int {
        // The factor is clamped to 0..1 and the result is rounded, e.g. alpha 0xFF with factor 0.5
        // gives (int)(127.5+0.5)=128.
        val newAlpha = (a(c) * alpha.coerceIn(0f, 1f) + 0.5f).toInt().coerceIn(0, 255)
        return (newAlpha shl 24) or (c and 0x00FFFFFF)
    }

    /** [src] over [dst]：src α 读自自身，结果 alpha 恒 0xFF。 */
    fun over(src: Int, dst: Int): Int {
        // Example: src 0x80FF0000 over black gives a≈0.502 and red = (int)(255*0.502+0.5) = 128,
        // with an opaque result.
        val a = this.a(src) / 255f
        return argb(0xff,
            (r(src) * a + r(dst) * (1f - a) + 0.5f).toInt(),
            (g(src) * a + g(dst) * (1f - a) + 0.5f).toInt(),
            (b(src) * a + b(dst) * (1f - a) + 0.5f).toInt())
    }

    /** 把 α 置为 0xFF；对比度、明度等推导只看 RGB。 */
    fun opaque(c: Int): Int = 0xff000000.toInt() or c

    /** sRGB 通道 → 线性值。 */
    private fun channel(v: Int): Double {
        val c = v / 255.0
        // WCAG sRGB linearization: below the 0.03928 threshold the curve is linear, and above it
        // the curve is a 2.4 power.
        return if (c <= 0.03928) c / 12.92 else Math.pow((c + 0.055) / 1.055, 2.4)
    }

    /** sRGB → 相对亮度 L（WCAG 公式）。 */
    fun luminance(c: Int): Double {
        return 0.2126 * channel(r(c)) +
            0.7152 * channel(g(c)) +
            0.0722 * channel(b(c))
    }

    /** 两色对比度 = (L1 + 0.05) / (L2 + 0.05)。 */
    fun contrast(x: Int, y: Int): Double {
        val a = luminance(opaque(x))
        val b = luminance(opaque(y))
        val hi = max(a, b)
        val lo = min(a, b)
        // The ratio runs from 1 (equal luminance) to 21 for black versus white: (1+0.05)/(0+0.05).
        return (hi + 0.05) / (lo + 0.05)
    }

    /** 颜色明度 0..1（HSL 的 L）：(max+min)/2。 */
    fun lightness(c: Int): Double {
        val r = this.r(c)
        val g = this.g(c)
        val b = this.b(c)
        // Dividing by 510 (2*255) averages max and min into 0..1, e.g. pure red (255,0,0) gives
        // 0.5.
        return (maxOf(r, g, b) + minOf(r, g, b)) / 510.0
    }

    /** 饱和度 0..1（HSL）。 */
    fun saturation(c: Int): Double {
        val r = this.r(c) / 255.0
        val g = this.g(c) / 255.0
        val b = this.b(c) / 255.0
        val mx = maxOf(r, g, b)
        val mn = minOf(r, g, b)
        val l = (mx + mn) / 2.0
        // Grays have zero saturation. Returning here also avoids dividing by zero for black and
        // white, where l is 0 or 1.
        if (mx == mn) return 0.0
        return (mx - mn) / (1.0 - abs(2.0 * l - 1.0))
    }

    /**
     * 候选字色兜底。已选字与 [selectedBackground]、未选字与 [background] 对比不足时，
     * 分别换成黑白 / 灰阶；已选底色与背景同色时，还要保证两态字色彼此可区分。
     * 返回的 Inks.adjusted 表示是否做过调整。
     */
    fun guardCandidates(
        selected: Int, unselected: Int, background: Int, selectedBackground: Int,
    ): Inks {
        // Inputs are made opaque so the background equality test and every contrast check ignore
        // alpha.
        var selected = opaque(selected)
        var unselected = opaque(unselected)
        val background = opaque(background)
        val selectedBackground = opaque(selectedBackground)
        var adjusted = false
        // dark depends only on the selected background. It picks white or near-black for selected
        // text in both fallback steps below.
        val dark = luminance(selectedBackground) <= 0.4
        if (contrast(selected, selectedBackground) < MIN_SELECTED_ON_BACKGROUND) {
            // Example: white text on a white selected background has contrast 1.0 < 3.0. Luminance
            // 1 > 0.4 means not dark, so the text becomes 0xFF111215.
            selected = if (dark) 0xFFFFFFFF.toInt() else 0xFF111215.toInt()
            adjusted = true
        }
        val unselectedTarget = if (luminance(background) > 0.4) GRAY_ON_LIGHT else GRAY_ON_DARK
        // Unselected text is replaced when it is hard to read on the background, or when both
        // states share a background and the two inks are too close.
        if (contrast(unselected, background) < MIN_UNSELECTED_ON_BACKGROUND ||
            (selectedBackground == background && contrast(unselected, selected) < MIN_SELECTED_VS_UNSELECTED)) {
            unselected = unselectedTarget; adjusted = true
        }
        // 已选底与背景同色时只能靠字色区分两态；仍然相近就把已选字推到最亮 / 最暗。
        if (selectedBackground == background && contrast(unselected, selected) < MIN_SELECTED_VS_UNSELECTED) {
            selected = if (dark) 0xFFFFFFFF.toInt() else 0xFF111215.toInt()
            adjusted = true
        }
        return Inks(selected, unselected, adjusted)
    }

    data class Inks(val selected: Int, val unselected: Int, val adjusted: Boolean)

    /** 十六进制 #AARRGGBB；[alpha]=false 或不透明时只写 #RRGGBB。 */
    fun hex(c: Int, alpha: Boolean = true): String =
        if (alpha && a(c) != 0xFF) String.format("#%08X", c)
        else String.format("#%06X", c and 0x00FFFFFF)

    /** 解析 #RGB / #RRGGBB / #AARRGGBB（可省略 #）。 */
    fun parseHex(text: String): Int? {
        val h = text.trim().removePrefix("#")
        /**
         * Rejecting non-hex characters first keeps toLong(16) from throwing.
         */
        if (h.any { c -> c !in "0123456789abcdefABCDEF" }) return null
        return when (h.length) {
            // Six digits get full opacity, while eight keep their own alpha. Parsing goes through
            // Long because values such as FF000000 exceed Int's positive range.
            6 -> h.toLong(16).toInt() or 0xFF000000.toInt()
            8 -> h.toLong(16).toInt()
            // Each short-form digit is doubled, e.g. "f0a" becomes "ff00aa".
            3 -> h.map { "$it$it" }.joinToString("").toLong(16).toInt() or 0xFF000000.toInt()
            else -> null
        }
    }

    /** HSV→ARGB。h 0..360，s v 0..1。 */
    fun hsv(h: Float, s: Float, v: Float, alpha: Int = 255): Int {
        // Wraps any hue, including negatives, into 0..360 and then into 60° sectors, e.g. h=-30
        // becomes 330, giving sector 5 with fraction 0.5.
        val hh = ((h % 360f) + 360f) % 360f / 60f
        val sector = hh.toInt()
        val fraction = hh - sector
        val p = (1f - s) * v
        val q = (1f - s * fraction) * v
        val t = (1f - s * (1f - fraction)) * v
        val (r, g, b) = when (sector) {
            0 -> Triple(v, t, p)
            1 -> Triple(q, v, p)
            2 -> Triple(p, v, t)
            3 -> Triple(p, q, v)
            4 -> Triple(t, p, v)
            else -> Triple(v, p, q)
        }
        return argb(alpha, (r * 255f + 0.5f).toInt(),
            (g * 255f + 0.5f).toInt(), (b * 255f + 0.5f).toInt())
    }

    /** ARGB→HSV：(h 0..360, s 0..1, v 0..1)，hsv 的逆。 */
    fun toHsv(c: Int): FloatArray {
        val r = this.r(c) / 255f
        val g = this.g(c) / 255f
        val b = this.b(c) / 255f
        val mx = maxOf(r, g, b)
        val mn = minOf(r, g, b)
        val d = mx - mn
        val h = when {
            d == 0f -> 0f
            // Kotlin's % keeps the sign of (g-b), so h can be negative here. The return line below
            // shifts it up by 360.
            mx == r -> 60f * (((g - b) / d) % 6f)
            mx == g -> 60f * ((b - r) / d + 2f)
            else -> 60f * ((r - g) / d + 4f)
        }
        // Saturation is set to 0 for black (mx 0) to avoid dividing by zero.
        return floatArrayOf(if (h < 0f) h + 360f else h, if (mx == 0f) 0f else d / mx, mx)
    }

    /** alpha 通道 0..255。 */
    fun a(c: Int): Int = (c ushr 24) and 0xff

    /** 蓝色通道 0..255。 */
    fun b(c: Int): Int = c and 0xff

    /** 绿色通道 0..255。 */
    fun g(c: Int): Int = (c shr 8) and 0xff

    /** 红色通道 0..255。 */
    fun r(c: Int): Int = (c shr 16) and 0xff
}
