/*
 * Sizes the keys of one keyboard row so that letter keys keep the width they would have in a
 * ten-letter row, whatever else the row holds. When the measured width changes, it gives each
 * letter key a fixed width and splits the leftover among the other keys by their weight. A row of
 * only letters is instead padded evenly on both sides. LinearLayout then measures with those
 * explicit widths, so the children must be in the same order as keys.
 */
package com.alvarex.ime

import android.content.Context
import android.widget.LinearLayout

class KeyboardRowLayout(
    private val letterCount: Int,
    private val keys: List<KeyboardView.Cell>,
    private val keyboard: KeyboardView,
    context: Context
) : LinearLayout(context) {
    /**
     * Last width worked out. -1 forces the first pass, and a repeated width skips recomputation.
     */
    private var measuredGridWidth = -1

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val gridWidth = MeasureSpec.getSize(widthMeasureSpec)
        // Recomputes only on a new width, when the row has letters and every cell has its child
        // view; otherwise the earlier widths stay.
        if (gridWidth != measuredGridWidth && letterCount > 0 && childCount == keys.size) {
            val gap = KeyboardThemeRenderer.keyGap(context, keyboard.dp(KeyboardMaterial.KEY_GAP))
            // Ten letters and nine gaps fill the grid. For example, 1000 px with 10 px gaps gives
            // (1000 - 90) / 10 = 91 px per letter.
            val letterWidth = ((gridWidth - gap * 9) / 10).coerceAtLeast(1)
            // Width left after the letter keys and one gap between each pair of neighbours. For 9
            // letters in that grid: 1000 - 819 - 80 = 101.
            var remainingWidth = gridWidth - letterCount * letterWidth - gap * (keys.size - 1)
            val dynamicKeys = keys.filterNot { it.letter }
            var remainingWeight = dynamicKeys.sumOf { it.weight.toDouble() }.toFloat()
            // Widths change only if the leftover is not negative and gives each non-letter key at
            // least one pixel; otherwise the old params stay.
            if (remainingWidth >= 0 && (dynamicKeys.isEmpty() || remainingWidth >= dynamicKeys.size)) {
                // A letter-only row centres itself, so 101 px of leftover gives 50 px on each
                // side.
                val padding = if (dynamicKeys.isEmpty()) remainingWidth / 2 else 0
                setPadding(padding, 0, padding, 0)
                for (index in 0 until childCount) {
                    val key = keys[index]
                    val child = getChildAt(index)
                    val params = child.layoutParams as LayoutParams
                    // Zero weight makes LinearLayout keep the explicit width instead of sharing
                    // out extra space.
                    params.weight = 0f
                    params.width = if (key.letter) {
                        letterWidth
                    } else {
                        (if (remainingWeight <= 0f) remainingWidth else (remainingWidth * key.weight / remainingWeight).toInt())
                            .also {
                                // Each key takes its share of what is still left, so the last
                                // weighted key receives the rest, including rounding loss. If the
                                // weights sum to zero, the first such key takes everything.
                                remainingWidth -= it
                                remainingWeight -= key.weight
                            }
                    }
                }
            }
        }
        // Recorded even when the widths were left unchanged.
        measuredGridWidth = gridWidth
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
