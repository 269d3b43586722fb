/*
 * Draws a key as a rounded rectangle, with a shadow copy offset down by dy drawn underneath.
 * onBoundsChange shrinks the key to leave room for the blur and the offset. Blur is applied only
 * on Android P and later; on older versions the shadow is a sharp offset shape.
 */
package com.alvarex.ime

import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.os.Build
import kotlin.math.min

/** Rounded key background with an optional offset drop shadow. */
class KeyShape(color: Int, private val radius: Float, private val shadowColor: Int, private val blur: Float, private val dy: Float) : Drawable() {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color }
    private val shade = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = shadowColor
        if (shadowColor != Color.TRANSPARENT && blur > 0f && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) maskFilter = BlurMaskFilter(blur, BlurMaskFilter.Blur.NORMAL)
    }
    private val top = RectF(); private val shadow = RectF()
    override fun onBoundsChange(bounds: Rect) {
        val inset = if (shadowColor != Color.TRANSPARENT) min(blur, bounds.height() / 6f) else 0f
        // Both the inset and the offset are capped at a sixth of the height: at height 60, blur 4
        // and dy 3, the key is inset 4 at the sides, 2 at the top and 7 at the bottom.
        top.set(bounds.left + inset, bounds.top + inset * .5f, bounds.right - inset, bounds.bottom - inset - dy.coerceAtMost(bounds.height() / 6f))
        shadow.set(top); shadow.offset(0f, dy)
    }
    override fun draw(canvas: Canvas) { if (shadowColor != Color.TRANSPARENT) canvas.drawRoundRect(shadow, radius, radius, shade); canvas.drawRoundRect(top, radius, radius, fill) }
    /**
     * The outline follows the key face rather than the shadow.
     */
    override fun getOutline(outline: Outline) = outline.setRoundRect(Rect(top.left.toInt(), top.top.toInt(), top.right.toInt(), top.bottom.toInt()), radius)
    /**
     * Alpha and color filter affect only the face, not the shadow.
     */
    override fun setAlpha(alpha: Int) { fill.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { fill.colorFilter = colorFilter; invalidateSelf() }
    @Deprecated("Deprecated in Android") override fun getOpacity() = PixelFormat.TRANSLUCENT
}
