package com.alvarex.ime

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Segmented control: a thumb slides under the selected label and can be dragged between segments.
 */
class SegmentedControl(
    context: Context,
    private val palette: AlvarexDesign,
    private val labels: List<String>,
    selected: Int,
    private val change: (Int) -> Unit
) : FrameLayout(context) {

    /**
     * Labels must not be empty. Coercing to an empty range throws.
     */
    var selected = selected.coerceIn(labels.indices)
        private set

    private val thumb = View(context)
    private val row = LinearLayout(context)
    private val texts = ArrayList<TextView>()
    private val density = palette.density
    private val inset = (2f * density).toInt()
    private lateinit var follow: Motion.DragFollow

    init {
        background = palette.shape(if (palette.dark) 0xFF303743.toInt() else 0xFFEDEFF1.toInt(), 8)
        setPadding(inset, inset, inset, inset)

        // Thumb: width is set in onMeasure, position by the spring.
        thumb.background = palette.shape(if (palette.dark) 0xFF4A5363.toInt() else 0xFFFFFFFF.toInt(), 6)
        thumb.elevation = if (palette.dark) 0f else 1.5f * density
        addView(thumb, LayoutParams(0, LayoutParams.MATCH_PARENT))

        // Raising the row above the thumb draws the labels over it. The null outline keeps the row
        // from casting its own shadow.
        row.elevation = thumb.elevation + 0.5f * density
        row.outlineProvider = null // no shadow for the label row
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        labels.forEachIndexed { i, label ->
            TextView(context).apply {
                text = label; gravity = Gravity.CENTER; textSize = 14f
                includeFontPadding = false
                isClickable = true; isFocusable = true
                contentDescription = label
                setOnClickListener { select(i, user = true) }
                texts += this
                row.addView(this, LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            }
        }
        styleTexts()

        // While dragging, the thumb is clamped between the first and last segment. On release it
        // projects ahead by velocity and snaps to the nearest segment. For example, with w 100 and
        // projected 160, (160 + 50) / 100 gives 2.
        follow = Motion.dragFollow(0, this,
            onDrag = { dx ->
                thumb.translationX = (base(selected) + dx).coerceIn(0f, base(labels.lastIndex))
            }, onRelease = { _, v ->
                val w = segmentWidth().coerceAtLeast(1f)
                val projected = Motion.projected(thumb.translationX, v, 0.9f)
                val idx = ((projected + w / 2f) / w).toInt().coerceIn(labels.indices)
                select(idx, user = true, velocity = v)
            })
        // Events that no label takes, and the rest of a drag taken from a label, are fed to the
        // drag follower here. Returning false leaves them unconsumed.
        setOnTouchListener { _, e -> follow.feed(e); false }
    }

    /**
     * This is 0 before the first layout, so base() is 0 then.
     */
    private fun segmentWidth() = (width - paddingLeft - paddingRight).toFloat() / labels.size
    private fun base(i: Int) = segmentWidth() * i

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Integer division sets the thumb width. For example, 302 px inner across 3 labels gives
        // 100 px.
        val inner = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        (thumb.layoutParams as LayoutParams).width = (inner / labels.size).coerceAtLeast(0)
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Jumping here keeps the thumb aligned after any resize.
        thumb.translationX = base(selected) // Initial position without animation.
    }

    /**
     * The index is used unchecked by base and styleTexts, so it must be within labels.indices.
     */
    fun select(index: Int, user: Boolean, velocity: Float = 0f) {
        val changed = index != selected
        selected = index
        Motion.spring(thumb, Motion.Prop.X, base(index), Motion.Tier.SPATIAL, velocity)
        styleTexts()
        // Haptics and the callback run only for a user-made change. A programmatic select only
        // moves the thumb.
        if (changed && user) {
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            change(index)
        }
    }

    private fun styleTexts() {
        texts.forEachIndexed { i, t ->
            val on = i == selected
            t.setTextColor(if (on) palette.appText else palette.appSecondary)
            t.typeface = if (on) palette.appSemibold() else Typeface.DEFAULT
            t.isSelected = on
            t.contentDescription = labels[i] + if (on) "，已选择" else ""
        }
    }

    // A press on a label is fed to the drag follower too; it is taken from the label only once it
    // turns into a drag, so taps still reach the labels as clicks.
    override fun onInterceptTouchEvent(ev: MotionEvent) = follow.feed(ev)
}
