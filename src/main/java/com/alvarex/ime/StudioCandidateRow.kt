/*
 * Builds a preview of the candidate bar: a row of fixed sample words styled from the current
 * preferences and theme. The view nests a horizontal bar inside a vertical column. `refresh`
 * removes and re-creates the word views on every call. It switches the bar between a padded,
 * elevated floating panel and a flat docked strip, and reports the style's adjusted flag through
 * `onAdjusted` before the words are rebuilt.
 */
package com.alvarex.ime

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class StudioCandidateRow(
    private val activity: KeyboardStudioActivity,
    private val palette: AlvarexDesign
) : FrameLayout(activity) {
    /**
     * When true, `refresh` uses floating styling even if the candidate bar is docked in
     * preferences; a change shows only after the next `refresh`.
     */
    var floating = false
    var onAdjusted: ((Boolean) -> Unit)? = null
    private val bar = LinearLayout(activity).apply { gravity = Gravity.CENTER_VERTICAL }
    private val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val words = listOf("你好", "拟好", "你", "尼", "泥", "呢", "妮")

    init {
        column.addView(bar, LinearLayout.LayoutParams(-1, dp(44)))
        addView(column, LayoutParams(-1, -2))
        // The preview and all its sample words are hidden from accessibility services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    /**
     * Rounds to the nearest pixel; for example, 44 at density 2.75 gives 121.0 + 0.5, which
     * becomes 121.
     */
    private fun dp(v: Int) = (v * palette.density + 0.5f).toInt()

    fun refresh(keyboardBackground: Drawable?) {
        val prefs = activity.prefs
        val dark = prefs.isDark(resources)
        val material = KeyboardMaterial(dark, palette.density)
        val showFloating = floating || !prefs.candidateDocked
        val glass = prefs.glassKeyboard
        val basePanel = if (showFloating) {
            KeyboardThemeRenderer.floatBackgroundColor(activity, material)
        } else {
            material.board
        }
        val style = KeyboardThemeRenderer.candidates(
            activity,
            material,
            glass,
            basePanel,
            prefs.candidateColor
        )
        // Called on every refresh, before the word views exist.
        onAdjusted?.invoke(style.adjusted)
        bar.removeAllViews()
        // Only the first word gets the selected ink, the bold choice and the highlight background;
        // the rest get the unselected ink and no background.
        words.forEachIndexed { index, word ->
            bar.addView(TextView(activity).apply {
                text = word
                gravity = Gravity.CENTER
                textSize = KeyboardThemeRenderer.candidateSize(activity, prefs.candidateSize)
                setTextColor(if (index == 0) style.selectedInk else style.unselectedInk)
                typeface = KeyboardThemeRenderer.candidateTypeface(
                    activity, Typeface.DEFAULT, index == 0, style.boldSelected)
                background = if (index == 0) style.highlight else null
                setPadding(dp(12), 0, dp(12), 0)
            }, LinearLayout.LayoutParams(-2, -1))
        }
        // These are the `LinearLayout` params given to `bar` in `init`, so the cast holds and the
        // edits below change them in place.
        val params = bar.layoutParams as LinearLayout.LayoutParams
        if (showFloating) {
            val theme = KeyboardThemeRenderer.theme(activity)
            val padding = KeyboardThemeRenderer.floatPaddingVertical(activity, dp(2))
            bar.setPadding(dp(4), padding, dp(4), padding)
            bar.background = KeyboardThemeRenderer.floatPanel(
                activity,
                material,
                glass,
                material.panel(glass, KeyboardMaterial.PANEL_RADIUS)
            )
            bar.elevation = KeyboardThemeRenderer.floatElevation(activity, dp(2).toFloat())
            // A negative theme value falls back to 4dp; otherwise it is scaled by density and
            // truncated, so 6 at density 2.5 gives 15px.
            val margin = theme.floatMarginHorizontal.takeIf { it >= 0f }
                ?.let { (it * palette.density).toInt() } ?: dp(4)
            val gap = theme.floatGap.takeIf { it >= 0f }
                ?.let { (it * palette.density).toInt() } ?: dp(4)
            // Vertical padding is added to the 44dp word height so the words keep their full
            // height inside the panel.
            params.height = dp(44) + padding * 2
            params.setMargins(margin, dp(8), margin, gap)
            setBackgroundColor(Color.TRANSPARENT)
            // A mutated copy from the constant state keeps changes here from reaching other
            // drawables that share that state; the result is null if there is no background or no
            // constant state.
            column.background = keyboardBackground?.constantState?.newDrawable()?.mutate()
        } else {
            bar.setPadding(dp(4), 0, 0, 0)
            bar.background = null
            bar.elevation = 0f
            params.height = dp(44)
            params.setMargins(0, 0, 0, 0)
            column.background = keyboardBackground?.constantState?.newDrawable()?.mutate()
            setBackgroundColor(Color.TRANSPARENT)
        }
        // Needed because the margins and height were changed on the existing params object.
        bar.requestLayout()
    }
}
