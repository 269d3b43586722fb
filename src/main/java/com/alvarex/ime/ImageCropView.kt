/*
 * Lets the user pan and pinch-zoom a bitmap behind a fixed crop frame. The view maps bitmap pixels
 * to screen as tx + pixel * scale; onSizeChanged lays out the frame and turns a normalized crop
 * into that transform. Touches may push past the limits, and on release a Spring drives
 * applySettle back to the clamped transform. crop turns the clamped transform back into a
 * normalized rectangle.
 */
package com.alvarex.ime

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.max
import kotlin.math.min

/**
 * Cropping surface with a fixed-aspect frame. The photo can be panned and pinch-zoomed, always
 * covers the frame, and the selection is returned as a normalized rectangle.
 */
@SuppressLint("ViewConstructor")
class ImageCropView(
    context: Context,
    private val bitmap: Bitmap,
    private val aspect: Float,
    private var initialCrop: RectF?,
) : View(context) {
    private val density = resources.displayMetrics.density
    private val frame = RectF(); private var scale = 1f; private var tx = 0f; private var ty = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val mask = Paint().apply { color = 0x99000000.toInt() }
    private val border = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFFFFFFFF.toInt(); strokeWidth = 1.5f * density }
    private val grid = Paint().apply { color = 0x66FFFFFF; strokeWidth = .75f * density }
    private var lastX = 0f; private var lastY = 0f; private var dragging = false
    private val settle = Spring(.32f, .9f, ::applySettle)
    /**
     * Transforms stored as tx, ty, scale, the layout clamped returns.
     */
    private var settleFrom = floatArrayOf(0f, 0f, 1f); private var settleTo = settleFrom.copyOf()

    /**
     * Smallest scale at which the bitmap covers the frame: a 1000x500 frame over a 2000x2000
     * bitmap gives max(0.5, 0.25) = 0.5.
     */
    private fun minScale() = max(frame.width() / bitmap.width, frame.height() / bitmap.height)
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            // Pinching may go down to 0.7 of the cover scale until release settles it. The focus
            // point stays fixed because tx and ty use the ratio actually applied after clamping.
            val old = scale; scale = (scale * d.scaleFactor).coerceIn(minScale() * .7f, minScale() * 8f)
            val ratio = scale / old
            tx = d.focusX - (d.focusX - tx) * ratio; ty = d.focusY - (d.focusY - ty) * ratio; invalidate(); return true
        }
    })

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The frame spans the width less padding, with its height taken from aspect and centered
        // vertically.
        val pad = 20f * density; val available = w - pad * 2f; val requestedHeight = available / aspect
        val top = ((h - requestedHeight) / 2f).coerceAtLeast(pad)
        frame.set(pad, top, pad + available, top + min(requestedHeight, h - pad * 2f))
        val crop = initialCrop ?: BackgroundImage.defaultCrop(bitmap.width, bitmap.height, frame.width() / frame.height())
        // initialCrop is used only on the first layout. A crop 0.5 wide on a 2000-pixel bitmap in
        // a 1000-pixel frame gives scale 1000 / (0.5 * 2000) = 1.
        initialCrop = null; scale = frame.width() / (crop.width() * bitmap.width); tx = frame.left - crop.left * bitmap.width * scale; ty = frame.top - crop.top * bitmap.height * scale; clampNow()
    }

    /**
     * Computes the nearest allowed transform without applying it: scale rises to minScale, then tx
     * and ty are held so the bitmap edges stay outside the frame.
     */
    private fun clamped(): FloatArray {
        val nextScale = max(scale, minScale()); val width = bitmap.width * nextScale; val height = bitmap.height * nextScale
        return floatArrayOf(tx.coerceIn(frame.right - width, frame.left), ty.coerceIn(frame.bottom - height, frame.top), nextScale)
    }

    private fun clampNow() {
        val c = clamped(); tx = c[0]; ty = c[1]; scale = c[2]; invalidate()
    }

    /**
     * Blends linearly from settleFrom to settleTo by the progress the Spring reports.
     */
    private fun applySettle(progress: Float) {
        tx = settleFrom[0] + (settleTo[0] - settleFrom[0]) * progress
        ty = settleFrom[1] + (settleTo[1] - settleFrom[1]) * progress
        scale = settleFrom[2] + (settleTo[2] - settleFrom[2]) * progress
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Keeps a scrolling parent from taking the gesture, and feeds every event to the scale
        // detector.
        parent.requestDisallowInterceptTouchEvent(true); scaler.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { settle.stop(); lastX = event.x; lastY = event.y; dragging = true }
            // Clearing dragging makes the next move re-anchor at the remaining finger instead of
            // jumping.
            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_POINTER_DOWN -> dragging = false
            MotionEvent.ACTION_MOVE -> if (!scaler.isInProgress && event.pointerCount == 1) {
                if (!dragging) { lastX = event.x; lastY = event.y; dragging = true }
                val before = clamped(); val dx = event.x - lastX; val dy = event.y - lastY
                // A pan already outside the allowed range moves at 0.4 of the finger, so 10 pixels
                // of drag past an edge gives 4.
                tx += if (tx != before[0]) dx * .4f else dx
                ty += if (ty != before[1]) dy * .4f else dy
                lastX = event.x; lastY = event.y; invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                dragging = false; settleFrom = floatArrayOf(tx, ty, scale); settleTo = clamped()
                // Snapping to 0 before animating to 1 restarts the blend from the current,
                // possibly overscrolled, position.
                settle.snap(0f); settle.animateTo(1f, 0f)
            }
        }
        return true
    }

    fun crop(): RectF {
        // Uses the clamped transform, so the result stays inside the bitmap even mid-drag or
        // mid-settle: frame.left 20, tx -980 and width 2000 give a left of 0.5.
        val c = clamped(); val width = bitmap.width * c[2]; val height = bitmap.height * c[2]
        return RectF((frame.left - c[0]) / width, (frame.top - c[1]) / height, (frame.right - c[0]) / width, (frame.bottom - c[1]) / height)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(0xFF111215.toInt())
        canvas.save(); canvas.translate(tx, ty); canvas.scale(scale, scale); canvas.drawBitmap(bitmap, 0f, 0f, paint); canvas.restore()
        // Four rectangles dim everything outside the frame without covering it.
        canvas.drawRect(0f, 0f, width.toFloat(), frame.top, mask); canvas.drawRect(0f, frame.bottom, width.toFloat(), height.toFloat(), mask)
        canvas.drawRect(0f, frame.top, frame.left, frame.bottom, mask); canvas.drawRect(frame.right, frame.top, width.toFloat(), frame.bottom, mask)
        // Thirds grid inside the crop frame.
        for (i in 1..2) {
            val x = frame.left + frame.width() * i / 3f; val y = frame.top + frame.height() * i / 3f
            canvas.drawLine(x, frame.top, x, frame.bottom, grid); canvas.drawLine(frame.left, y, frame.right, y, grid)
        }
        canvas.drawRoundRect(frame, 4f * density, 4f * density, border)
    }
}
