/*
 * Draws the shared level array as vertical lines centered on the view's midline. The array is read
 * on every redraw, so its owner can change it in place and then invalidate.
 */
package com.alvarex.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class WaveformView(
    context: Context,
    design: AlvarexDesign,
    private val bars: FloatArray,
) : View(context) {
    private val ink = Paint().apply {
        color = design.accent
        strokeWidth = design.density * 2f
    }
    override fun onDraw(canvas: Canvas) {
        val step = width.toFloat() / bars.size
        for ((index, level) in bars.withIndex()) {
            val x = step * (index + .5f)
            // Level 0 gives 3% of the height on each side of the midline. Level 1 gives 48%, a
            // line spanning 96% of the height.
            val half = (.03f + level * .45f) * height
            canvas.drawLine(x, height / 2f - half, x, height / 2f + half, ink)
        }
    }
}
