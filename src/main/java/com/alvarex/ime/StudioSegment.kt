/*
 * Segmented selector: a thumb view sits under a row of equal-width labels and slides to the
 * selected index. Taps only report the index through onSelect; the caller must call select to
 * recolor the labels and move the thumb. The spring drives position in index units, and
 * layoutThumb turns that into pixels.
 */
package com.alvarex.ime

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/// 分段选择器；滑块随选中索引移动。
class StudioSegment(
    context: Context,
    private val palette: AlvarexDesign,
    titles: List<String>,
    private val onSelect: (Int) -> Unit
) : FrameLayout(context) {
    private val d = palette.density
    private val thumb = View(context).apply {
        background = palette.shape(palette.appActive, 7)
    }
    private val labels = titles.mapIndexed { index, title ->
        TextView(context).apply {
            text = title
            gravity = Gravity.CENTER
            textSize = 14f
            typeface = palette.appSemibold()
            isClickable = true
            isFocusable = true
            // selected is read at click time, so tapping the current segment does nothing.
            setOnClickListener { if (selected != index) onSelect(index) }
        }
    }
    /**
     * Starts at -1 so the first tap on any segment reports.
     */
    private var selected = -1

    private val spring = StudioMotion.spatial { phase ->
        position = phase
        layoutThumb()
    }
    private var position = 0f

    init {
        background = palette.shape(palette.appSurface, 8, palette.appBorder)
        setPadding((2f * d).toInt(), (2f * d).toInt(), (2f * d).toInt(), (2f * d).toInt())
        addView(thumb, LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT))
        val row = LinearLayout(context)
        labels.forEach { row.addView(it, LinearLayout.LayoutParams(0, FrameLayout.LayoutParams.MATCH_PARENT, 1f)) }
        addView(row, LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    fun select(index: Int, animate: Boolean) {
        selected = index
        labels.forEachIndexed { i, label ->
            label.setTextColor(if (i == index) palette.appAccent else palette.appSecondary)
            label.isSelected = i == index
            // The suffix tells screen readers which segment is chosen.
            label.contentDescription = label.text.toString() + if (i == index) "，已选择" else ""
        }
        if (animate) {
            spring.animateTo(index.toFloat())
        } else spring.snap(index.toFloat())
    }

    private fun layoutThumb() {
        val available = width - paddingLeft - paddingRight
        // Returns early before measurement; onSizeChanged runs it again once width is known.
        if (available <= 0) return
        // Integer division: width 300 with 4px padding each side and 3 labels gives 97; position
        // 1.5 mid-animation puts the thumb at 145.5.
        val segment = available / labels.size
        (thumb.layoutParams as LayoutParams).width = segment
        thumb.translationX = segment * position
        thumb.requestLayout()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Posted so the thumb is laid out after the current layout pass finishes.
        post { layoutThumb() }
    }
}
