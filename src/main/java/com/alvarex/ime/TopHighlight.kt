/*
 * Paints a rounded fill with a highlight line along its top edge, clipped so the line follows the
 * corners. onBoundsChange caches the rect and clip path that draw reuses, and alpha and color
 * filter apply to the fill only.
 */
package com.alvarex.ime

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

/** 圆角底色，顶边叠一条裁在圆角内的高光描边。 */
internal class TopHighlight(
    color: Int,
    highlight: Int,
    private val radius: Float,
    private val line: Float,
) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { setColor(color) }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        setColor(highlight)
        strokeWidth = line
    }
    private val rect = RectF()
    private val clip = Path()

    override fun onBoundsChange(bounds: Rect) {
        rect.set(bounds)
        clip.reset()
        clip.addRoundRect(rect, radius, radius, Path.Direction.CW)
    }

    override fun draw(canvas: Canvas) {
        canvas.drawRoundRect(rect, radius, radius, fill)
        // save and restoreToCount keep the clip from affecting later drawing on the same canvas.
        val saved = canvas.save()
        canvas.clipPath(clip)
        canvas.drawLine(rect.left, rect.top + line / 2f, rect.right, rect.top + line / 2f, edge)
        canvas.restoreToCount(saved)
    }

    override fun getOutline(outline: Outline) {
        outline.setRoundRect(bounds, radius)
    }

    override fun setAlpha(alpha: Int) {
        fill.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fill.colorFilter = colorFilter
        invalidateSelf()
    }

    @Deprecated("Deprecated in Android")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
