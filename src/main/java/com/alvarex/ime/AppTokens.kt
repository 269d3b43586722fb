/*
 * Holds the app's shared visual constants as compile-time values: ARGB colors packed into Int,
 * whole-number sizes as Int, text sizes and fractions as Float, and one Long duration. Most colors
 * come in light and dark pairs, so code picks one of each pair by theme. Several names share one
 * value but stay separate constants, so editing one leaves the others unchanged.
 */
package com.alvarex.ime

// Single source of truth for app-owned geometry and color.
object AppTokens {
    // Neutral tonal layers.
    const val BACKGROUND_LIGHT = 0xFFF5F6F7.toInt()
    /**
     * Each hex literal with a leading 0xFF alpha byte is too big for Int, so Kotlin reads it as
     * Long, and toInt() keeps the low 32 bits. The result is a negative Int with the same ARGB
     * bits: 0xFF3878D8 is 4281891032 as Long and becomes -13076264.
     */
    const val BACKGROUND_DARK = 0xFF1C2027.toInt()
    const val SURFACE_DARK = 0xFF262B34.toInt()
    const val ACTIVE_LIGHT = 0xFFEAF2FF.toInt()
    const val ACTIVE_DARK = 0xFF2E3D55.toInt()
    const val FOCUS_LIGHT = 0xFF5F6670.toInt()
    const val FOCUS_DARK = 0xFF9AA3B0.toInt()
    const val INPUT_DARK = 0xFF303743.toInt()
    /**
     * Holds the same value as TEXT_LIGHT.
     */
    const val TOAST = 0xFF222222.toInt()
    // Text and state colors.
    const val TEXT_LIGHT = 0xFF222222.toInt()
    const val TEXT_DARK = 0xFFE8EBF1.toInt()
    const val SECONDARY_LIGHT = 0xFF888888.toInt()
    const val SECONDARY_DARK = 0xFFB7C0CD.toInt()
    const val TERTIARY_LIGHT = 0xFFA3A3A3.toInt()
    const val TERTIARY_DARK = 0xFF9DA9B9.toInt()
    const val ICON_LIGHT = 0xFF65758B.toInt()
    /**
     * Holds the same value as TERTIARY_DARK.
     */
    const val ICON_DARK = 0xFF9DA9B9.toInt()
    const val BLUE = 0xFF3878D8.toInt()
    const val BLUE_DARK = 0xFF729FE6.toInt()
    const val BLUE_DISABLED = 0xFFB8CBE5.toInt()
    const val BLUE_DISABLED_DARK = 0xFF34445C.toInt()
    const val BLUE_PRESSED = 0xFF2E68C2.toInt()
    const val BLUE_INK = 0xFF2D6CC4.toInt()
    const val BLUE_FILL_DARK = 0xFF2F6AC4.toInt()
    const val BLUE_STROKE = 0xFF326CC2.toInt()
    const val BLUE_STROKE_DARK = 0xFF25589F.toInt()
    /**
     * Holds the same value as BLUE_DARK, so the two only differ if one is edited.
     */
    const val BLUE_TEXT_DARK = 0xFF729FE6.toInt()
    const val DANGER_TEXT = 0xFFAD3838.toInt()
    const val DANGER_TEXT_DARK = 0xFFE57373.toInt()
    const val DANGER = 0xFFE57373.toInt()
    const val DANGER_PRESSED = 0xFFC94F4F.toInt()
    const val DANGER_FILL = 0xFFD95C5C.toInt()
    const val ROSE_INK = 0xFFB44955.toInt()
    const val GREEN_INK = 0xFF387F63.toInt()
    const val BORDER_LIGHT = 0xFFE5E5E5.toInt()
    const val BORDER_DARK = 0xFF3C4553.toInt()
    const val SWITCH_OFF_LIGHT = 0xFFD8DBDF.toInt()
    /**
     * Holds the same value as BORDER_DARK.
     */
    const val SWITCH_OFF_DARK = 0xFF3C4553.toInt()

    // Spacing scale.
    const val TINY = 4
    /**
     * These sizes are Int with no unit attached, so callers decide how to scale them.
     */
    const val SMALL = 8
    const val ICON_GAP = 12
    const val GAP = 12
    const val INSET = 16
    const val CONTROL_INSET = 2
    const val SWITCH_WIDTH = 36
    const val SWITCH_HEIGHT = 20
    const val SWITCH_THUMB = 16
    // Opacity applied to disabled controls.
    const val DISABLED_ALPHA = 0.5f
    const val ROW_PADDING = 10
    const val VALUE_MAX = 200
    const val SLIDER_TRACK = 4
    const val SLIDER_VALUE = 14.0f
    const val BUTTON_HEIGHT = 36
    const val FIELD = 40
    const val ROW = 46
    const val GROUP_GAP = 24
    const val PAGE = 16
    const val RADIUS = 10
    // Rounded rectangle used by content controls and utility buttons.
    const val BUTTON_RADIUS = 8
    const val INPUT_RADIUS = 6
    const val PILL = 8
    // Pressed/active accent tint radius.
    const val ACTIVE_RADIUS = 8
    const val LINE = 1
    // Custom toast bottom placement.
    const val TOAST_BOTTOM = 72
    /**
     * Text sizes are Float, unlike the Int geometry around them, so they can go straight to
     * float-taking size setters.
     */
    const val BUTTON_TEXT = 15.0f
    const val BODY = 16.0f
    const val LABEL = 16.0f
    const val LARGE_TITLE = 30.0f
    const val TITLE = 30.0f
    const val SECTION = 12.0f
    const val SECTION_TOP = 24
    const val SECTION_BOTTOM = 6
    const val CAPTION = 12.0f
    const val FOOTNOTE = 12.0f
    const val TOAST_TEXT = 14.0f
    const val FOOTER_TOP = 6
    const val TOOLBAR = 44
    const val TOOLBAR_TITLE = 18.0f
    const val NAV_TITLE = 17.0f
    const val NAV_TITLE_INSET = 96
    const val NAV_BAR = 44
    // Universal 44px touch floor and ordinary icon size.
    const val TOUCH = 44
    const val ICON = 22
    const val TAB_BAR = 58
    const val TAB_ICON = 24
    const val TAB_LABEL = 11.0f
    const val NAV = 58
    const val NAV_BACK = 16.0f
    const val BACK_ICON = 24
    const val SEARCH_ICON = 16
    const val CHEVRON = 22.0f
    const val CHEVRON_SIZE = 14
    // Custom touch feedback.
    const val PRESSED_LIGHT = 0xFFF5F6F7.toInt()
    const val TILE = 112
    const val BRAND_ICON = 72
    // Preferred QR display edge.
    const val QR_DISPLAY = 240
    const val EDITOR = 168
    /**
     * Holds the same value as BORDER_LIGHT.
     */
    const val SEPARATOR_LIGHT = 0xFFE5E5E5.toInt()
    const val DIALOG_MAX = 400
    const val DIALOG_PADDING = 24
    /**
     * Dim amount as a fraction, given as Float like DISABLED_ALPHA.
     */
    const val DIALOG_DIM = 0.32f
    const val DIALOG_RADIUS = 12
    // Keyboard enter/exit motion.
    const val ENTER_OFFSET = 6.0f
    /**
     * The L suffix makes this a Long, matching APIs that take millisecond durations as Long.
     */
    const val ENTER_MS = 220L
}
