/*
 * Draws three rings that grow outward from a fixed inner radius toward the view edge and fade as
 * they grow, over a faint static ring at that inner radius. Ring positions come from time elapsed
 * since construction. Each frame asks for the next only while running, attached and not in reduced
 * motion, so reduced motion draws fixed rings once. Setting running to true, or attaching to a
 * window, restarts the loop.
 */
package com.alvarex.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** Three concentric rings expanding and fading out with it, like ripples dropped in water. */
class RadarView(context: Context, private val palette: AlvarexDesign) : View(context) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = palette.density * 1.5f
    }
    private val start = System.nanoTime()

    /** on/off from outside; spends no cycles on animation while off. */
    var running = true
        set(value) { field = value; if (value) postInvalidateOnAnimation() }

    private val reduced = Motion.reduced(this)
    private val bounds = RectF()

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        val minR = 46f * palette.density
        val maxR = minOf(width, height) / 2f - 4f * palette.density
        val t = (System.nanoTime() - start) / 1_000_000_000f
        val dark = palette.dark
        val baseColor = if (dark) 0x729FE6 else 0x3878D8
        for (i in 0 until 3) {
            // Rings are offset by a third of a 2.4 s cycle each; reduced motion fixes their phases
            // at about 0.29, 0.57 and 0.86.
            val phase = if (reduced) ((i + 1) / 3.5f) else ((t / 2.4f + i / 3f) % 1f)
            val p = 1f - phase // 1 = new, 0 = fading out and gone
            // Radius eases out: at phase 0.5, p is 0.5, so r sits 75% of the way from minR to
            // maxR.
            val r = minR + (maxR - minR) * (1f - p * p)
            // Alpha peaks at 140 for a new ring and reaches 0 at the end of the cycle.
            val a = (p * 0.55f * 255).toInt().coerceIn(0, 255)
            paint.color = (a shl 24) or baseColor
            canvas.drawCircle(cx, cy, r, paint)
        }
        // a static ring in the center
        paint.color = ((if (dark) 0x40 else 0x26) shl 24) or baseColor
        canvas.drawCircle(cx, cy, minR, paint)
        // Stopping here ends the frame loop; the running setter or re-attaching must restart it.
        if (running && !reduced && isAttachedToWindow) postInvalidateOnAnimation()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (running) postInvalidateOnAnimation()
    }
}
