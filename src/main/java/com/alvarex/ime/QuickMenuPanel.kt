/*
 * Builds a vertical panel with a 36dp header row above a scrolling four-column grid of card
 * buttons. The header row holds a title, a height slider and a back button. While the finger
 * drags, the slider reports a scale between 0.85 and 1.25 through onPreview, and it reports
 * through onCommit once the finger lifts. Each fill calls the cards lambda again, so a card's
 * active state is read anew after an action that keeps the menu open.
 */
package com.alvarex.ime

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView

/**
 * The quick-card menu that KeyboardView opens from the space or language key: a grid of
 * [QuickCard]s, a keyboard-height slider and a way back to the keys. A card runs its action and
 * closes the menu unless it keeps it open or the action already replaced the page.
 */
@SuppressLint("ViewConstructor")
class QuickMenuPanel(
    context: Context,
    private val palette: KeyboardMaterial,
    private val glass: Boolean,
    private val cards: () -> List<QuickCard>,
    heightScale: Float,
    private val onPreview: (Float) -> Unit,
    private val onCommit: (Float) -> Unit,
    private val onBack: () -> Unit,
) : LinearLayout(context) {
    private val grid = GridLayout(context).apply { columnCount = 4 }

    init {
        orientation = VERTICAL
        setPadding(dp(8), dp(6), dp(8), dp(6))
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply {
                text = "键盘高度"; textSize = 13f; setTextColor(palette.secondary)
            }, LayoutParams(-2, -1))
            addView(SeekBar(context).apply {
                max = 40
                // Maps the scale onto 0..40 as the inverse of scale(). A scale of 1.5 gives 65,
                // which is clamped to 40 and so reads back as 1.25. toInt truncates rather than
                // rounds.
                progress = ((heightScale - 0.85f) * 100).toInt().coerceIn(0, 40)
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    // Only changes made by the user are previewed, so progress set by code stays
                    // silent.
                    override fun onProgressChanged(bar: SeekBar, value: Int, fromUser: Boolean) { if (fromUser) onPreview(scale(value)) }
                    override fun onStartTrackingTouch(bar: SeekBar) = Unit
                    override fun onStopTrackingTouch(bar: SeekBar) = onCommit(scale(bar.progress))
                })
            }, LayoutParams(0, -1, 1f))
            addView(Button(context).apply {
                text = "返回"; isAllCaps = false; textSize = 14f; stateListAnimator = null
                setTextColor(palette.accentFill); minWidth = 0; minimumWidth = 0
                background = palette.ripple(null, 8)
                setOnClickListener { onBack() }
            }, LayoutParams(-2, -1))
        }, LayoutParams(-1, dp(36)))
        // Zero height with weight 1 lets the card grid take whatever height the header row leaves.
        addView(ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            addView(grid, LayoutParams(-1, -2))
        }, LayoutParams(-1, 0, 1f))
        fill()
    }

    private fun scale(progress: Int) = 0.85f + progress / 100f

    private fun fill() {
        grid.removeAllViews()
        for (card in cards()) {
            // A null active state counts as off.
            val on = card.active == true
            grid.addView(Button(context).apply {
                text = card.label; isAllCaps = false; textSize = 12f; maxLines = 2; stateListAnimator = null
                setTextColor(if (on) Color.WHITE else palette.text)
                // The and-mask caps the key colour's alpha at 0xEE and keeps its RGB, so glass
                // cards are slightly see-through.
                background = palette.ripple(palette.shape(if (on) palette.accentFill else if (glass) palette.letter and 0xEEFFFFFF.toInt() else palette.letter, 10), 10)
                // mutate gives this button its own copy of the drawable, so the tint does not
                // recolour other users of the same resource. The explicit bounds are needed
                // because setCompoundDrawablesRelative does not size the drawable itself.
                context.getDrawable(card.iconId)?.mutate()?.let { icon ->
                    icon.setTint(if (on) Color.WHITE else palette.secondary)
                    icon.setBounds(0, 0, dp(22), dp(22))
                    setCompoundDrawablesRelative(null, icon, null, null)
                }
                setPadding(dp(2), dp(8), dp(2), dp(6))
                setOnClickListener {
                    // The parent check skips onBack once the panel has been removed from its
                    // parent.
                    card.action()
                    // An action that opened another page has already rebuilt the keyboard.
                    if (card.keepOpen) fill() else if (this@QuickMenuPanel.parent != null) onBack()
                }
            }, GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED), GridLayout.spec(GridLayout.UNDEFINED, 1f)).apply {
                // Width 0 with the weighted column spec makes each of the four cells an equal
                // share of the row.
                width = 0; height = dp(64); setMargins(dp(3), dp(3), dp(3), dp(3))
            })
        }
    }

    /**
     * Converts dp to pixels, truncating toward zero.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
