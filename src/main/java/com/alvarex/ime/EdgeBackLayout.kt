/*
 * Lets a rightward drag that starts near the left edge slide the column and trigger onBack.
 * onInterceptTouchEvent watches from the down event and feeds the drag tracker. It takes over the
 * stream once a mostly horizontal move passes touch slop, and onTouchEvent then feeds the rest.
 * The tracker's release callback calls settle, which springs the column out or back.
 */
package com.alvarex.ime

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

// 侧滑返回：只在左边缘（24dp）内按下并右滑才接手势。
// 拖动时视图跟手（向左越界有阻尼）；松手后按投影位移 > 半宽或位移 > 0.35 宽且速度 > -200 判定返回，
// 否则弹簧回位。
class EdgeBackLayout(context: Context, private val enabled: Boolean) : FrameLayout(context) {
    var column: View? = null
    var onBack: () -> Unit = {}
    private val edge = 24f * resources.displayMetrics.density
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var tracking = false
    /**
     * Rightward offsets move the column one to one. Leftward ones go through the rubber function
     * instead.
     */
    private val drag = Motion.dragFollow(0, this,
        onDrag = { dx ->
            column?.translationX = if (dx > 0f) dx
            else Motion.rubber(dx, 24f * resources.displayMetrics.density)
        },
        onRelease = { dx, vx -> settle(dx, vx) })

    private fun settle(dx: Float, vx: Float) {
        val col = column ?: return
        val w = width.toFloat()
        // With width 1000, a release at dx 400 and vx 0 passes the 350 threshold and slides out.
        // Any vx of -200 or less keeps the column, however far it was dragged.
        if ((Motion.projected(dx, vx) > w * 0.5f || dx > w * 0.35f) && vx > -200f)
            Motion.spring(col, Motion.Prop.X, w, Motion.Tier.DAILY, vx) {
                // The translation is reset before onBack, so the column is back in place when the
                // callback runs.
                col.translationX = 0f; onBack()
            }
        else Motion.spring(col, Motion.Prop.X, 0f, Motion.Tier.SPATIAL, vx)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!enabled) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x; downY = ev.y
                tracking = ev.x <= edge
                // Feeding the down event lets the tracker see the gesture from its start, while
                // returning false leaves children free to handle it.
                if (tracking) drag.feed(ev)
                return false
            }
            MotionEvent.ACTION_MOVE -> if (tracking) {
                drag.feed(ev)
                val dx = ev.x - downX; val dy = ev.y - downY
                // A vertical move past slop that comes first stops tracking for the rest of that
                // gesture, so children keep the events.
                if (dx > slop && abs(dx) > abs(dy) * 1.2f) return true
                if (abs(dy) > slop) tracking = false
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> tracking = false
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (enabled && tracking) {
            drag.feed(ev)
            if (ev.actionMasked == MotionEvent.ACTION_UP ||
                ev.actionMasked == MotionEvent.ACTION_CANCEL) tracking = false
            // Returning true keeps the gesture here, and UP or CANCEL clears tracking only after
            // being fed to the tracker.
            return true
        }
        return super.onTouchEvent(ev)
    }
}
