/*
 * Builds a four-row search keyboard from nested LinearLayouts of Buttons and sends each tap to a
 * callback. Letters and space go to onChar, while delete, back and done each have their own
 * callback. makeKey pairs every button with its weight, and the final loop turns those weights
 * into widths within each row. All rows share the column height equally. Each key springs its
 * scale down on press and back on release.
 */
package com.alvarex.ime

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.widget.Button
import android.widget.LinearLayout

/** Key layout for the search field: letter rows, delete, back, space and done. */
object SearchKeys {
    /**
     * Rounds dp to whole pixels: 4 dp at density 2.75 is 11.0, plus 0.5 gives 11.5, which
     * truncates to 11.
     */
    private fun dp(density: Float, value: Int): Int = (value * density + 0.5f).toInt()

    fun build(
        context: Context,
        material: KeyboardMaterial,
        glass: Boolean,
        onChar: (Char) -> Unit,
        onDelete: () -> Unit,
        onBack: () -> Unit,
        onDone: () -> Unit,
    ): LinearLayout {
        val density = context.resources.displayMetrics.density
        val textColor = material.text
        fun makeKey(
            label: String, weight: Float, special: Boolean,
            description: String? = null,
            onClick: () -> Unit,
        ): Pair<Button, Float> {
            val button = Button(context).apply {
                text = label; isAllCaps = false; gravity = Gravity.CENTER
                textSize = if (special) 15f else 17f
                setTextColor(textColor)
                // Zeroing Button's minimum sizes lets the weights alone decide key size, even on
                // narrow rows.
                minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0
                stateListAnimator = null; elevation = 0f; setPadding(0, 0, 0, 0)
                background = material.key(glass, special)
                if (description != null) contentDescription = description
                setOnClickListener { onClick() }
                setOnTouchListener { keyView, event ->
                    when (event.actionMasked) {
                        MotionEvent.ACTION_DOWN -> Motion.spring(keyView, Motion.Prop.SCALE, 0.94f, Motion.Tier.KEY)
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> Motion.spring(keyView, Motion.Prop.SCALE, 1f, Motion.Tier.KEY)
                    }
                    // Returning false leaves the event unconsumed, so the click listener still
                    // fires after the spring starts.
                    false
                }
            }
            return button to weight
        }

        val delete = makeKey("", 1.5f, true, "删除搜索字符") { onDelete() }
        // The delete key has empty text; its icon sits in the top slot. It is mutated before
        // tinting, so the tint stays off other users of the same drawable.
        delete.first.setCompoundDrawablesRelativeWithIntrinsicBounds(
            null,
            context.getDrawable(R.drawable.ic_key_delete)?.mutate()?.also { it.setTint(textColor) },
            null,
            null,
        )
        delete.first.setPadding(0, dp(density, 4), 0, 0)

        val row1 = "qwertyuiop".map { character -> makeKey(character.toString(), 1f, false) { onChar(character) } }
        val row2 = "asdfghjkl".map { character -> makeKey(character.toString(), 1f, false) { onChar(character) } }
        // The delete key built above goes at the end of the third row, taking 1.5 letter widths.
        val row3 = "zxcvbnm".map { character -> makeKey(character.toString(), 1f, false) { onChar(character) } } + listOf(delete)
        // Weights total 8.2, so space gets about 61% of the row and ABC and done about 20% each.
        val row4 = listOf(
            makeKey(
                "ABC",
                1.6f,
                true,
                "返回键盘",
                onBack,
            ),
            makeKey("空格", 5f, true) { onChar(' ') },
            makeKey("完成", 1.6f, true, "完成搜索", onDone),
        )

        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            listOf(row1, row2, row3, row4).forEachIndexed { rowIndex, keys ->
                val line = LinearLayout(context)
                // Only the nine-key second row is inset by 16 dp on each side, which staggers it
                // against the ten-key first row.
                if (rowIndex == 1) line.setPadding(dp(density, 16), 0, dp(density, 16), 0)
                keys.forEach { (button, weight) ->
                    val params = LinearLayout.LayoutParams(0, -1, weight)
                    // The 6 dp gap goes before every key except the first, so the row has no outer
                    // margin.
                    if (line.childCount > 0) params.marginStart = dp(density, 6)
                    line.addView(button, params)
                }
                // Each row has weight 1 of the column's height, so the four rows come out equal.
                // The 6 dp top margin separates rows only.
                val rowParams = LinearLayout.LayoutParams(-1, 0, 1f)
                if (rowIndex > 0) {
                    rowParams.topMargin = dp(density, 6)
                }
                addView(line, rowParams)
            }
        }
    }
}
