/*
 * Holds one light or dark set of opaque colours, chosen once at construction. It builds rounded
 * panel backgrounds and ripple-pressed versions from them, with radius and stroke given in dp and
 * scaled by display density.
 */
package com.alvarex.ime

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import kotlin.math.roundToInt

class DesktopPalette(private val context: Context, private val dark: Boolean) {
    val canvas = color(0xE9EBEF, 0x1C2027)
    val surface = color(0xF5F6F8, 0x262B34)
    val field = color(0xFFFFFF, 0x20252D)
    val ink = color(0x25282E, 0xE8EBF1)
    val muted = color(0x596574, 0xADB8C8)
    val border = color(0xD6DBE3, 0x3C4654)
    val divider = color(0xE1E5EB, 0x343D49)
    val blue = color(0x3878D8, 0x729FE6)
    val link = color(0x2E68C2, 0x9EBDF0)
    val selected = color(0xEAF2FF, 0x303F55)
    val onBlue = color(0xFFFFFF, 0x15243C)
    val functionKey = color(0xDAE0E8, 0x343D49)

    fun panel(fill: Int = surface, radius: Int = 8, outline: Boolean = true): GradientDrawable =
        GradientDrawable().apply {
            cornerRadius = radius * context.resources.displayMetrics.density
            setColor(fill)
            // The stroke is one dp rounded to whole pixels but never below 1 px, so low-density
            // screens still get an outline.
            if (outline) setStroke(context.resources.displayMetrics.density.roundToInt().coerceAtLeast(1), border)
        }

    fun press(fill: Int = field, radius: Int = 6, outline: Boolean = true): RippleDrawable =
        RippleDrawable(
            ColorStateList.valueOf(if (dark) 0x33A9C5FF.toInt() else 0x223878D8),
            panel(fill, radius, outline), null
        )

    /**
     * The colours are 24-bit RGB. OR-ing in a full alpha byte makes each one opaque, so 0x3878D8
     * becomes 0xFF3878D8.
     */
    private fun color(light: Int, night: Int) =
        0xFF000000.toInt() or if (dark) night else light
}
