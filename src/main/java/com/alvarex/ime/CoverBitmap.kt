/*
 * Draws a bitmap scaled to cover its bounds without distortion and cropped evenly on the long
 * side, then lays a black veil over it when dim is above zero. onBoundsChange works out the source
 * rectangle and draw reuses it, so nothing shows until bounds are set.
 */
package com.alvarex.ime

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable

// 封面位图：铺满 bounds（中心裁剪，不变形），叠上 dim 与 opacity。
class CoverBitmap(
    private val bitmap: Bitmap,
    private val dim: Float,
    private val opacity: Float
) : Drawable() {
    /**
     * Opacity is taken as a 0 to 1 fraction and clamped into the 0 to 255 paint alpha.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply { alpha = (opacity * 255).toInt().coerceIn(0, 255) }
    private val dimPaint = Paint().apply { color = ThemeColors.withAlpha(0xFF000000.toInt(), dim) }
    private val src = Rect()

    @Deprecated("Deprecated in Android")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun onBoundsChange(bounds: Rect) {
        // 中心裁剪：按 bounds 宽高比从位图中取最大居中区域。
        val bw = bitmap.width.toFloat(); val bh = bitmap.height.toFloat()
        val dw = bounds.width(); val dh = bounds.height()
        // Empty bounds keep the previous source rectangle.
        if (dw <= 0 || dh <= 0) return
        // The larger ratio fills both sides. For example, a 1000x500 bitmap in 400x400 bounds
        // gives scale 0.8 and a 500x500 source, so src is (250, 0, 750, 500).
        val scale = maxOf(dw / bw, dh / bh)
        val srcW = dw / scale; val srcH = dh / scale
        val left = (bw - srcW) / 2f; val top = (bh - srcH) / 2f
        src.set(left.toInt(), top.toInt(), (left + srcW).toInt(), (top + srcH).toInt())
    }

    override fun draw(canvas: Canvas) {
        canvas.drawBitmap(bitmap, src, bounds, paint)
        if (dim > 0f) canvas.drawRect(bounds, dimPaint)
    }

    override fun setAlpha(alpha: Int) { paint.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(colorFilter: ColorFilter?) { paint.colorFilter = colorFilter; invalidateSelf() }
}
