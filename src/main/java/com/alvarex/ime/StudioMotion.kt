package com.alvarex.ime

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import kotlin.math.sqrt

/**
 * Spring motion presets and helpers shared across Studio tabs.
 */
object StudioMotion {
    /** Daily preset: response 0.3, damping 1.0. */
    fun daily(update: (Float) -> Unit) = Spring(0.30f, 1.0f, update)

    /** Spatial preset: response 0.36, damping 0.8. */
    fun spatial(update: (Float) -> Unit) =
        Spring(0.36f, 0.80f, update)

    // Each panel's open height and target from its latest expand call, which its spring reads.
    private val latest = java.util.WeakHashMap<View, Pair<Int, Float>>()

    /** Exponential decay of a velocity over time t. */
    private fun decay(v: Float, t: Float): Float = v * Math.exp((-t).toDouble()).toFloat()
    /**
     * Euclidean length, so (3, 4) gives 5.
     */
    fun hypot(x: Float, y: Float): Float = sqrt((x * x + y * y).toDouble()).toFloat()

    @SuppressLint("ClickableViewAccessibility")
    fun pressable(view: View, scaleTo: Float = 0.97f) {
        val spring = Spring(0.25f, 0.90f) {
            view.scaleX = it
            view.scaleY = it
        }
        // 基準值歸一為 1(ACTION_DOWN 把彈簧自縮放移到 scaleTo、放開時回 1)。
        spring.snap(1f)
        view.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> spring.animateTo(scaleTo)
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> spring.animateTo(1f)
            }
            false // 不消耗，讓 click/手勢照常
        }
    }

    /**
     * Expand toggle: drives both height and alpha from one 0..1 progress value.
     * A newly created spring starts from the opposite state; a passed-in one keeps its position.
     */
    fun expand(view: View, open: Boolean, spring: Spring?): Spring {
        val target = if (open) 1f else 0f
        // Measures at the parent's width with unbounded height to find the full open height. Width
        // is 0 without a parent.
        val panelWidth = (view.parent as? View)?.width ?: 0
        view.measure(View.MeasureSpec.makeMeasureSpec(panelWidth, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        val full = view.measuredHeight
        latest[view] = full to target
        val active = spring ?: Spring(0.36f, 0.86f) { v ->
            val (fullHeight, goal) = latest.getValue(view)
            view.layoutParams = view.layoutParams.apply {
                // Near 1 it switches to WRAP_CONTENT so later content changes aren't clipped.
                // Otherwise full 300 at v 0.5 gives 150.
                height = if (v >= 0.999f) ViewGroup.LayoutParams.WRAP_CONTENT
                         else (fullHeight * v.coerceAtLeast(0f)).toInt()
            }
            view.alpha = v.coerceIn(0f, 1f)
            // The view is hidden only when closing and the value has nearly reached 0.
            view.visibility = if (v <= 0.001f && goal == 0f) View.GONE else View.VISIBLE
        }.also { it.snap(if (open) 0f else 1f) }
        // Made visible first so opening from GONE can be seen during the animation.
        view.visibility = View.VISIBLE
        active.animateTo(target)
        return active
    }
}
