/*
 * Builds the keyboard's colours and drawables from a dark-theme flag and a screen density, and
 * holds the shared size, text-size and timing constants. Each colour field is picked once at
 * construction from a dark and a light value. The drawable factories multiply radii by the stored
 * density. key, panel and keyboardBackground choose between a plain rounded shape and a
 * translucent TopHighlight fill, and ripple wraps a background with a bounded ripple masked to the
 * same radius.
 */
package com.alvarex.ime

import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import kotlin.math.ceil
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/** Single source for keyboard layout, colour, metric and interaction constants. */
class KeyboardMaterial(val dark: Boolean, private val density: Float) {
    // Keyboard chrome.
    val board = if (dark) 0xFF1B1C1F.toInt() else 0xFFE3E5E9.toInt()
    val letter = if (dark) 0xFF3A3B40.toInt() else 0xFFFFFFFF.toInt()
    val function = if (dark) 0xFF2A2B2F.toInt() else 0xFFCDD0D6.toInt()
    /**
     * active has no colour of its own and reads function on every access, so active keys always
     * match function keys.
     */
    val active: Int get() = function
    val pressed = if (dark) 0xFF46474C.toInt() else 0xFFB5BAC3.toInt()
    val text = if (dark) 0xFFF2F3F5.toInt() else 0xFF111215.toInt()
    val secondary = if (dark) 0xFFA3A7AE.toInt() else 0xFF6B6F76.toInt()
    /**
     * accent likewise returns text, not accentFill.
     */
    val accent: Int get() = text
    val border = if (dark) 0xFF51535A.toInt() else 0xFFBFC3CA.toInt()

    // Raised surfaces.
    val surface = if (dark) 0xFF25262A.toInt() else 0xFFF9FAFB.toInt()
    /**
     * The same opaque black is used in both themes.
     */
    val floatingShadow = 0xFF000000.toInt()
    /**
     * Unlike the other chrome colours this one is partly transparent; glass passes it to
     * TopHighlight alongside the fill.
     */
    val highlight = if (dark) 0x667B7E86 else 0xD9FFFFFF.toInt()

    /**
     * Translucent white on dark and translucent black on light, so the ripple contrasts with the
     * key underneath.
     */
    val rippleColor = if (dark) 0x33FFFFFF else 0x22000000
    val accentFill = if (dark) 0xFF2F6AC4.toInt() else 0xFF3878D8.toInt()
    val accentPressed = if (dark) 0xFF25589F.toInt() else 0xFF2E68C2.toInt()

    /** Raised action keys use the accent fill, darker while pressed. */
    fun actionKey(): Drawable = StateListDrawable().apply {
        // The pressed entry must come first: StateListDrawable uses the first matching entry, and
        // the empty state set on the next line matches every state, so swapping them would hide
        // the pressed colour.
        addState(intArrayOf(android.R.attr.state_pressed), shape(accentPressed, KEY_RADIUS))
        addState(intArrayOf(), shape(accentFill, KEY_RADIUS))
    }

    /** Vertically inset fill: current input colour, otherwise accent fallback. */
    fun candidateHighlight(custom: Int): Drawable = InsetDrawable(
        shape(custom.takeIf { it != 0 } ?: accentFill, HIGHLIGHT_RADIUS),
        0,
        (HIGHLIGHT_INSET * density).toInt(),
        0,
        (HIGHLIGHT_INSET * density).toInt(),
    )

    /**
     * radius is multiplied by density, e.g. KEY_RADIUS 8 at density 2.75 gives 22 px corners. A
     * stroke colour of 0 means no border.
     */
    fun shape(color: Int, radius: Int = PANEL_RADIUS, stroke: Int = 0): Drawable = GradientDrawable().apply {
        setColor(color)
        cornerRadius = radius * density
        // Border width is density truncated to an int, but never below 1 px: 2.75 gives 2 px and
        // 0.75 gives 1 px.
        if (stroke != 0) setStroke(density.toInt().coerceAtLeast(1), stroke)
    }

    private fun glass(color: Int, radius: Int): Drawable {
        // Keeps the colour's RGB and replaces its alpha with GLASS_ALPHA's top byte, so board
        // 0xFF1B1C1F becomes 0xEE1B1C1F.
        val alpha = GLASS_ALPHA or (color and 0x00FFFFFF)
        return TopHighlight(alpha, highlight, radius * density, density)
    }

    fun keyboardBackground(glass: Boolean): Drawable =
        if (glass) glass(board, BOARD_RADIUS) else shape(board, BOARD_RADIUS)

    fun key(glass: Boolean, function: Boolean): Drawable =
        StateListDrawable().apply {
            // The pressed look is always the opaque shape, even when glass is true.
            addState(intArrayOf(android.R.attr.state_pressed), shape(pressed, KEY_RADIUS))
            addState(
                intArrayOf(),
                if (glass) glass(if (function) this@KeyboardMaterial.function else letter, KEY_RADIUS)
                else shape(if (function) this@KeyboardMaterial.function else letter, KEY_RADIUS),
            )
        }

    /** Cards and floating containers share one muted border, surface colour and radius. */
    fun panel(glass: Boolean, radius: Int = PANEL_RADIUS): Drawable = if (glass) glass(surface, radius) else shape(surface, radius, border)

    /** Bounded ripple gives keys, bars and buttons the same finished touch feedback. */
    fun ripple(background: Drawable?, radius: Int = KEY_RADIUS): Drawable = RippleDrawable(
        ColorStateList.valueOf(rippleColor),
        background,
        shape(0xFFFFFFFF.toInt(), radius),
    )

    /**
     * A custom value of 0 means no custom colour and falls back to text, the same convention
     * candidateHighlight uses. Non-first candidates ignore custom and use secondary.
     */
    fun candidateInk(first: Boolean, custom: Int): Int = if (first) custom.takeIf { it != 0 } ?: text else secondary

    /** First candidate sits on the solid accent block; it is always white for contrast. */
    fun candidateInkOnBlock(first: Boolean): Int = if (first) Color.WHITE else secondary

    /**
     * These are plain numbers. Within this class only the radii and HIGHLIGHT_INSET are multiplied
     * by density.
     */
    companion object {
        const val LINE = 1
        const val PANEL_RADIUS = 12
        const val KEY_RADIUS = 8
        const val SEARCH_RADIUS = 6
        const val SEGMENT_RADIUS = 7
        const val HIGHLIGHT_RADIUS = 9
        const val EMOJI_TAB_RADIUS = 8
        const val NINE_POPUP_ELEVATION = 4
        /**
         * Defined through LINE, so changing LINE also changes the grid gap.
         */
        const val GRID_GAP = LINE
        const val KEY_GAP = 6
        const val SIDE = 3
        const val ROW_GAP = 11
        const val TINY_GAP = 4
        const val CELL_PADDING = 12
        const val CONTENT_ITEM_VERTICAL = 7
        const val PANEL_PADDING = 8
        const val SEARCH_GAP = 6
        const val SEGMENT_PADDING = 2
        const val EMOJI_TAB_PAD = 6
        const val HIGHLIGHT_INSET = 6
        const val GRID_COLUMNS = 4
        const val MAPPING_INSET = 4
        const val MENU_TITLE_INSET = 4
        const val LABEL_SIZE = 13f
        const val FUNCTION_SIZE = 15f
        const val HINT_SIZE = 11f
        const val LETTER_SIZE = 22f
        const val NINE_SIZE = 17f

        const val ACCENT_TEXT_DARK = 0xFF729FE6.toInt()
        const val BOARD_PADDING = 4
        /**
         * A radius of 0 gives the keyboard background square corners.
         */
        const val BOARD_RADIUS = 0
        const val BUBBLE_ELEVATION = 3
        const val BUBBLE_HEIGHT = 54
        const val BUBBLE_SIZE = 30f
        const val BUBBLE_WIDEN = 14
        const val CANDIDATE_FADE = 16
        const val CANDIDATE_HEIGHT = 44
        const val CANDIDATE_INSET = 4
        const val CANDIDATE_PADDING = 2
        const val CLOSE_SIZE = 42
        const val DOCK_GAP = 2
        const val EMOJI_CELL = 38
        const val EMOJI_COLUMNS = 8
        const val EMOJI_COLUMN_WIDTH = 46
        const val EMOJI_EMPTY_WIDTH = 120
        const val EMOJI_FOOTER = 40
        const val EMOJI_JUMP_MS = 260
        const val EMOJI_LETTERS = 96
        const val EMOJI_LETTER_INSET = 16
        const val EMOJI_LETTER_SIZE = 17f
        const val EMOJI_MIN_CELL = 36
        const val EMOJI_QUICK_CELL = 44
        const val EMOJI_RESULT = 46
        const val EMOJI_SEARCH = 36
        const val EMOJI_SECTION_GAP = 8
        const val EMOJI_SIDE_KEY = 48
        const val EMOJI_SIZE = 25f
        const val EMOJI_TAB = 36
        const val EMOJI_TITLE = 22
        const val EMOJI_TITLE_SIZE = 11f
        const val EMPTY_SIZE = 14f
        const val EXPAND_DURATION = 220L
        const val FLOAT_ELEVATION = 2
        /**
         * glass() uses only this value's top byte, as the alpha of a translucent fill.
         */
        const val GLASS_ALPHA = 0xEE000000.toInt()
        const val GRID_HEIGHT = 180
        const val ICON_SIZE = 21
        const val ICON_STROKE = 1.7f
        const val INK_FADE_ALPHA = 100
        const val INK_FADE_DURATION = 350L
        const val INK_HINT_ALPHA = 200
        const val MAPPING_SIZE = 10f
        const val MENU_CARD_RADIUS = 10
        const val MENU_CLOSE_PADDING = 12
        const val MENU_ELEVATION = 6
        const val MENU_HEADER = 56
        const val MENU_ICON = 20
        const val MENU_MAX_HEIGHT = 360
        const val MENU_ROW = 48
        const val MENU_SEPARATOR_INSET = 44
        const val MENU_TEXT_SIZE = 16f
        const val MENU_TITLE_SIZE = 17f
        const val NAVIGATION_SAFE = 36
        const val NINE_POPUP_HEIGHT = 46
        const val NINE_POPUP_OFFSET = 49
        const val PREEDIT_HEIGHT = 20
        const val PREEDIT_SIZE = 12f
        const val QUICK_CELL = 64
        const val QUICK_COLUMNS = 4
        const val QUICK_ICON = 24
        const val QUICK_LABEL_SIZE = 11f
        const val QUICK_ROWS = 2
        const val RESIZE_HEIGHT = 32
        const val ROW_LANDSCAPE = 36
        const val ROW_PHONE = 44
        const val ROW_TABLET = 52
        const val SEARCH_ICON = 16
        const val SEGMENT_HEIGHT = 34
        const val SEGMENT_TEXT_SIZE = 14f
        const val SPACE_HINT_BOTTOM = 5
        const val SPACE_HINT_RIGHT = 8
        const val SYMBOL_CATEGORY = 40
        const val SYMBOL_CATEGORY_WIDTH = 72
        const val SYMBOL_CELL = 46
        const val SYMBOL_SIZE = 19f
        const val TITLE_SIZE = 18f

        /** Returns how many equal symbol cells a word needs when the strip is scrolled horizontally. */
        fun candidateSpan(textWidth: Float, cellWidth: Float, columns: Int): Int {
            // A zero or negative cell width returns one cell instead of dividing by it, which
            // would give an infinite or NaN span.
            if (cellWidth <= 0f) return 1
            // Rounds up, then clamps to 1..columns, with a columns value below 1 treated as 1.
            // With cell 46 and columns 4: text 100 gives ceil(2.17) = 3, text 0 gives 1, and text
            // 300 gives 7, clamped to 4.
            return ceil(textWidth / cellWidth).toInt().coerceIn(1, columns.coerceAtLeast(1))
        }
    }
}
