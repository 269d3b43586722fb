/*
 * Records finger strokes as flat coordinate arrays and draws them as round-capped lines. A
 * touch-down starts the list in current, each move appends the batched historical samples before
 * the latest point, and touch-up freezes the list into strokes and reports every stroke. A cancel
 * drops the unfinished stroke without reporting it. Each frame onDraw renders the finished strokes
 * plus the unfinished one, then any message centred on top. The ink alpha is shared state: fadeInk
 * lowers it, and the next touch-down or clear restores full opacity.
 */
package com.alvarex.ime

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.MotionEvent
import android.view.View

/**
 * The handwriting pad: it draws the ink and hands every stroke so far (x,y pairs in view pixels)
 * to [setOnInkChanged] after each stroke and after undo.
 */
class HandwritingCanvas(context: Context) : View(context) {
    /**
     * Each array holds x0,y0,x1,y1,… in view pixels; a tap leaves a two-element array.
     */
    private val strokes = mutableListOf<FloatArray>()
    /**
     * Null between strokes, so moves and ups that arrive without a preceding down are ignored.
     */
    private var current: MutableList<Float>? = null
    private var message: String? = null
    private var onInkChanged: ((List<FloatArray>) -> Unit)? = null
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val note = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /** Stroke width in dp. */
    var inkWidth: Float = 3f
        set(value) { field = value; invalidate() }

    fun setInkColor(color: Int) {
        ink.color = color
        note.color = color
        invalidate()
    }

    fun setOnInkChanged(listener: (List<FloatArray>) -> Unit) {
        onInkChanged = listener
    }

    /** Dims the ink once it has been recognized; the next stroke shows it fully again. */
    fun fadeInk() {
        ink.alpha = 80
        invalidate()
    }

    fun clear() {
        strokes.clear()
        current = null
        message = null
        ink.alpha = 255
        invalidate()
    }

    fun setMessage(text: String) {
        message = text
        invalidate()
    }

    fun undo() {
        if (strokes.isEmpty()) return
        strokes.removeAt(strokes.lastIndex)
        message = null
        invalidate()
        // The listener gets a copy, so later undos and strokes do not change a list it keeps.
        onInkChanged?.invoke(strokes.toList())
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                message = null
                ink.alpha = 255
                current = mutableListOf(event.x, event.y)
            }
            // Historical samples come before the current position, which keeps the points in time
            // order.
            MotionEvent.ACTION_MOVE -> current?.let { points ->
                for (i in 0 until event.historySize) { points += event.getHistoricalX(i); points += event.getHistoricalY(i) }
                points += event.x; points += event.y
            }
            MotionEvent.ACTION_UP -> current?.let { points ->
                points += event.x; points += event.y
                strokes += points.toFloatArray()
                current = null
                onInkChanged?.invoke(strokes.toList())
            }
            MotionEvent.ACTION_CANCEL -> current = null
        }
        invalidate()
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Converted from dp on every draw, so a new inkWidth shows on the next frame; for example,
        // 3 dp at density 2.0 draws 6 px.
        ink.strokeWidth = inkWidth * resources.displayMetrics.density
        for (stroke in strokes + listOfNotNull(current?.toFloatArray())) {
            val path = Path()
            path.moveTo(stroke[0], stroke[1])
            // Starts at index 2 because the first pair is the moveTo point; the bound stroke.size
            // - 1 keeps i + 1 in range.
            for (i in 2 until stroke.size - 1 step 2) path.lineTo(stroke[i], stroke[i + 1])
            // A single point gives an empty path, so it is drawn as a dot instead.
            if (stroke.size == 2) canvas.drawPoint(stroke[0], stroke[1], ink) else canvas.drawPath(path, ink)
        }
        message?.let {
            // scaledDensity makes the message follow the user's font size setting.
            note.textSize = 15f * resources.displayMetrics.scaledDensity
            canvas.drawText(it, width / 2f, height / 2f, note)
        }
    }
}
