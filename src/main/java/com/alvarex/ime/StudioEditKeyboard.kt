/*
 * Provides an editing surface for a keyboard layout: a candidate row with a hint strip on top, and
 * below it a KeyboardView with a transparent Overlay stacked over it in one FrameLayout. The
 * overlay takes no key geometry from a model. Each time it needs positions, keys() reads them from
 * the rendered KeyboardView, using each key's R.id.key_src tag, encoded as row*1000+col. A tap
 * toggles `selected`, and a long press starts a drag that shows a bitmap ghost in the window's
 * decor overlay and slides neighbouring keys aside. On release, the edit is only reported through
 * onSelect, onMove or onDelete, so the layout data is never changed here.
 */
package com.alvarex.ime

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.min

/**
 * 布局工作室的编辑键盘。直接复用 KeyboardView 渲染按键，
 * 上方叠加一层 overlay 负责选中框与拖动。
 *
 * 先点选，再长按拖动：单击只切换选中；长按之后这个键跟随手指移动，
 * 松开才应用行内调位。拖出键盘上下边界后松手即删除该按钮。
 */
class StudioEditKeyboard(
    private val activity: KeyboardStudioActivity,
    private val palette: AlvarexDesign
) : LinearLayout(activity) {
    /**
     * Receives the selected linear position, or -1 when the selection is cleared by a second tap,
     * a tap on empty space, or a deletion.
     */
    var onSelect: ((Int) -> Unit)? = null
    /**
     * Arguments are fromRow, fromCol, target row and target col, with the target col before the
     * same-row correction applied to `selected`.
     */
    var onMove: ((Int, Int, Int, Int) -> Unit)? = null
    /** 拖出键盘松手时调用，参数为被拖动按钮的 row 与 col。 */
    var onDelete: ((Int, Int) -> Unit)? = null

    /** 当前编辑的键盘 id 与页面。 */
    var target: Pair<String, String> = KeyboardLayouts.keyboards.first().id to "letters"
        set(value) { field = value; keyboard.editTarget = value; selected = -1; rebuild() }

    /** 全局线性位置： row*1000+col。-1=未选。 */
    var selected: Int = -1
        set(value) { field = value; overlay.invalidate() }

    val keyboard: KeyboardView
    val candidates: StudioCandidateRow
    private val frame: FrameLayout
    private val overlay: Overlay
	/**
	 * Starts fully transparent, fades in only while a drag is active, and turns red while a
	 * release would delete.
	 */
	private val hint: TextView

    init {
        candidates = StudioCandidateRow(activity, palette)
		hint = TextView(activity).apply {
            text = "拖出键盘松手即可删除"
            gravity = Gravity.CENTER
            textSize = 13f
            setTextColor(palette.appSecondary)
            alpha = 0f
            background = palette.shape(palette.appSurface, 8, palette.appBorder)
        }
        frame = FrameLayout(activity)
        keyboard = KeyboardView(activity, activity.prefs).apply {
            reserveDock = false
            editTarget = target
        }
        overlay = Overlay()

        orientation = VERTICAL
        clipChildren = false
        clipToPadding = false
        val top = FrameLayout(activity)
        top.addView(candidates, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        top.addView(hint, FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, dp(32), Gravity.CENTER
		).apply {
			leftMargin = dp(16); rightMargin = dp(16)
		})
		// Candidates and hint share one FrameLayout, so the hint appears centred on top of the
		// candidate row instead of taking extra height.
		addView(top, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        frame.addView(keyboard, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Added after the keyboard, so the overlay draws above it and is offered touches first.
        frame.addView(overlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(frame, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // 键盘重建后，overlay 必须同步重算选择框
        keyboard.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> overlay.invalidate() }
    }

    /**
     * Rounds to the nearest pixel, e.g. 14 at density 2.75 gives 38.5 + 0.5 = 39.
     */
    private fun dp(v: Int) = (v * palette.density + 0.5f).toInt()

    /**
     * The keyboard is rebuilt first so the candidate row picks up its new background before the
     * overlay redraws.
     */
    fun rebuild() { keyboard.rebuild(); candidates.refresh(keyboard.background); overlay.invalidate() }

    /**
     * rect is in frame coordinates, which match the overlay's because the overlay sits at the
     * frame's origin; src is row*1000+col, and one slot may span several views that share the same
     * src.
     */
    private data class KeyInfo(val view: View, val rect: RectF, val src: Int, val line: Int)

    /**
     * 采集整个键盘内按键的坐标，是拖动、选中框和让位动画的坐标源。
     * line 只对含有按键的行计数。
     */
    private fun keys(): List<KeyInfo> {
        val out = mutableListOf<KeyInfo>()
        var lineIndex = 0
        for (li in 0 until keyboard.childCount) {
            // Only ViewGroup children count as lines, and keys are read one level below them, so
            // the offset adds exactly keyboard, line and key positions.
            val line = keyboard.getChildAt(li) as? ViewGroup ?: continue
            var hasKeys = false
            for (ki in 0 until line.childCount) {
                val key = line.getChildAt(ki)
                // Views without an Int tag, or with a negative one, are ignored, so they can never
                // be selected, dragged or shifted.
                val src = key.getTag(R.id.key_src) as? Int ?: continue
                if (src < 0) continue
                val left = keyboard.left + line.left + key.left.toFloat()
                val top = keyboard.top + line.top + key.top.toFloat()
                out += KeyInfo(key, RectF(left, top, left + key.width, top + key.height), src, lineIndex)
                hasKeys = true
            }
            if (hasKeys) lineIndex++
        }
        return out
    }

    private fun union(list: List<KeyInfo>): RectF? {
        var out: RectF? = null
        // Copies before each union so the KeyInfo rects are never mutated; an empty list yields
        // null.
        for (k in list) { out = if (out == null) RectF(k.rect) else RectF(out).apply { union(k.rect) } }
        return out
    }

    /**
     * A missing slot counts as not a block.
     */
    private fun isBlock(src: Int): Boolean = activity.slotAt(src)?.isBlock == true

    /**
     * 编辑层：单击选中，长按拖动，拖出键盘删除。
     * 按下时请求父布局不拦截事件；长按成立后浮动 ghost 才随手指移动。
     */
    private inner class Overlay : View(activity) {
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = palette.density * 2f; color = palette.appAccent
        }
        /**
         * Keeps the accent's RGB and forces alpha to 0x2E for a faint tint.
         */
        private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = palette.appAccent and 0xFFFFFF or 0x2E000000 }
        private val slop = ViewConfiguration.get(activity).scaledTouchSlop
        private val handler = Handler(Looper.getMainLooper())
        private var downX = 0f
        private var downY = 0f; private var downSrc = -1
        /**
         * Holds the src being dragged, or -1; any value of 0 or more means drag mode is active.
         */
        private var dragging = -1
        // Set when a long press selected a block slot, so its release is no tap.
        private var heldBlock = false
        private var ghost: BitmapDrawable? = null
        private var ghostOffX = 0f
        private var ghostOffY = 0f
        private var outside = false
        /**
         * 拖动时表示虚拟插入目标，松手才转换为线性位置：
         * 同一行用 source < target 做后移修正；跨行直接插在目标行的目标 col。
         */
        private var insertLine = -1
        private var insertCol = -1
        private var insertRow = -1
        /**
         * Posted on ACTION_DOWN over a key, and removed on movement beyond slop, on up and on
         * cancel, so it fires only for a still press.
         */
        private val longPress = Runnable { startDrag() }

        init {
            contentDescription = "编辑键盘：点按选中按钮，长按拖动换位，拖出键盘删除"
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Height follows the keyboard's measured height, which exists by now because the
            // FrameLayout measures the keyboard before the overlay.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), keyboard.measuredHeight)
        }

        override fun onDraw(canvas: Canvas) {
            // While dragging, the ghost replaces the selection box.
            if (selected < 0 || dragging >= 0) return
            val rect = union(keys().filter { it.src == selected }) ?: return
            rect.inset(-2f * palette.density, -2f * palette.density)
            val radius = 8f * palette.density
            canvas.drawRoundRect(rect, radius, radius, fill)
            canvas.drawRoundRect(rect, radius, radius, stroke)
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.x; downY = e.y
                    // A press between keys gives -1, which posts no long press and clears the
                    // selection on release.
                    downSrc = keys().firstOrNull { it.rect.contains(e.x, e.y) }?.src ?: -1
                    heldBlock = false
                    if (downSrc >= 0) handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout().toLong())
                    // Stops ancestors such as a scrolling parent from taking over the gesture
                    // after it starts.
                    parent.requestDisallowInterceptTouchEvent(true)
                    return true
                }
                MotionEvent.ACTION_MOVE -> {
                    if (dragging >= 0) drag(e.x, e.y)
                    else if (hypot((e.x - downX).toDouble(), (e.y - downY).toDouble()) > slop) {
                        handler.removeCallbacks(longPress)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    handler.removeCallbacks(longPress)
                    if (dragging >= 0) drop(e.x, e.y)
                    else if (!heldBlock) {
                        selected = if (downSrc == selected) -1 else downSrc
                        onSelect?.invoke(selected)
                        if (selected >= 0) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    handler.removeCallbacks(longPress)
                    if (dragging >= 0) cancelDrag()
                }
            }
            return true
        }

        private fun startDrag() {
            val src = downSrc
            if (src < 0) return
            selected = src; onSelect?.invoke(src)
            // Block slots are selected and rejected with feedback but never dragged; heldBlock
            // marks the press as handled.
            if (isBlock(src)) {
                activity.toast("字母区与数字区是整体，可调整宽度，不能拖动或删除")
                performHapticFeedback(HapticFeedbackConstants.REJECT)
                heldBlock = true
                return
            }
            val cells = keys().filter { it.src == src }
            val rect = union(cells) ?: return
            // Sized to the union of all the slot's views, and at least 1 px, so a zero-size key
            // cannot make createBitmap fail.
            val bitmap = Bitmap.createBitmap(
                rect.width().toInt().coerceAtLeast(1),
                rect.height().toInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888
            )
            val canvas = Canvas(bitmap)
            for (key in cells) {
                canvas.save()
                // Each view is drawn at its offset within the union, so a slot made of several
                // views is composed into one image.
                canvas.translate(key.rect.left - rect.left, key.rect.top - rect.top)
                key.view.draw(canvas)
                canvas.restore()
            }
            dragging = src
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            for (key in cells) key.view.animate().alpha(0.25f).setDuration(120).start()
            // Remembers where the finger sits inside the key so the ghost keeps that grip point
            // under the finger.
            ghostOffX = downX - rect.left; ghostOffY = downY - rect.top
            val drawable = BitmapDrawable(resources, bitmap)
            // The decor view's overlay lets the ghost be drawn beyond this view's bounds, which
            // deletion by dragging out requires.
            activity.window.decorView.overlay.add(drawable)
            ghost = drawable
            hint.animate().alpha(1f).setDuration(150).start()
            drag(downX, downY)
            invalidate()
        }

        private fun drag(x: Float, y: Float) {
            val drawable = ghost ?: return
            val location = IntArray(2)
            getLocationInWindow(location)
            // The offset is scaled too, so the ghost grows around the touch point: with width 100
            // and a touch at 40, the scaled width is 108 and left = x - 43.2.
            val scale = 1.08f
            val width = drawable.bitmap.width * scale
            val height = drawable.bitmap.height * scale
            val left = location[0] + x - ghostOffX * scale
            val top = location[1] + y - ghostOffY * scale
            drawable.setBounds(left.toInt(), top.toInt(), (left + width).toInt(), (top + height).toInt())
            drawable.alpha = 235

            // 拖出键盘上下边界即进入删除状态，提示条随之切换
            val isOutside = y < -dp(8) || y > this.height + dp(24)
            if (isOutside != outside) {
                outside = isOutside
                hint.text = if (outside) "松手删除此按钮" else "拖出键盘松手即可删除"
                hint.setTextColor(if (outside) Color.WHITE else palette.appSecondary)
                hint.background = if (outside) palette.shape(0xFFD95C5C.toInt(), 8)
                else palette.shape(palette.appSurface, 8, palette.appBorder)
                if (outside) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
            }

            val all = keys()
            if (outside) {
                yieldTo(all, -1, -1)
                insertRow = -1
                return
            }
            val lines = all.groupBy { it.line }
            // A line scores 0 when y is within its vertical span, otherwise its distance to the
            // nearer edge, so the closest line wins.
            val nearest = lines.minByOrNull {
                val r = union(it.value)!!
                if (y in r.top..r.bottom) 0f else min(abs(y - r.top), abs(y - r.bottom))
            } ?: return
            val line = nearest.key
            val keyInfos = lines[line].orEmpty()
            // The row comes from the src of the line's first key, because the visual line index
            // can differ from the layout row.
            val row = keyInfos.first().src / 1000
            val lineSlots = activity.slotRow(row)
            // A row whose only slot has the token "@N" accepts no insertion, so the target is
            // cleared and a release here moves nothing.
            if (lineSlots != null && lineSlots.size == 1 && lineSlots[0].token == "@N") {
                yieldTo(all, -1, -1); insertRow = -1
                return
            }
            val cells = keyInfos.groupBy { it.src % 1000 }.toSortedMap()
            // The insert column is the first column whose centre lies right of x: with centres at
            // 50, 150 and 250, x=180 gives col 2, and x=300 falls through to the row's slot count.
            var col = lineSlots?.size ?: cells.size
            for ((candidateCol, infos) in cells) {
                if (x < union(infos)!!.centerX()) { col = candidateCol; break }
            }
            // An unchanged target skips restarting the animations on every move event.
            if (line == insertLine && col == insertCol) return
            insertLine = line; insertRow = row; insertCol = col
            yieldTo(all, line, col)
        }

        private fun yieldTo(all: List<KeyInfo>, line: Int, col: Int) {
            val delta = dp(14).toFloat()
            for (k in all) {
                // Keys on the target line at or after the insert column, except the dragged key,
                // move right by 14 dp; all others return to 0.
                val x = if (k.line != line || k.src == dragging || k.src % 1000 < col) 0f else delta
                if (k.view.translationX == x) continue
                k.view.animate().translationX(x).setDuration(220)
                    .setInterpolator(OvershootInterpolator(1.4f)).start()
            }
            if (line < 0) { insertLine = -1; insertCol = -1 }
        }

        private fun endDrag() {
            // The ghost is removed from the decor overlay before its bitmap is recycled, and
            // drag() stops once ghost is null.
            ghost?.let { activity.window.decorView.overlay.remove(it); it.bitmap.recycle() }
            ghost = null
            for (key in keys()) key.view.animate().translationX(0f).alpha(1f).setDuration(160).start()
            hint.animate().alpha(0f).setDuration(150).start()
            outside = false; insertLine = -1; insertCol = -1
            hint.text = "拖出键盘松手即可删除"
            hint.setTextColor(palette.appSecondary)
            hint.background = palette.shape(palette.appSurface, 8, palette.appBorder)
        }

        private fun cancelDrag() { dragging = -1; endDrag(); invalidate() }

        private fun drop(x: Float, y: Float) {
            // Captured before endDrag() resets outside, insertLine and insertCol.
            val src = dragging; val row = insertRow; val col = insertCol; val toDelete = outside
            dragging = -1
            endDrag()
            if (toDelete) {
                // The selection is cleared first because the deleted src no longer refers to a
                // key.
                selected = -1; onSelect?.invoke(-1)
                onDelete?.invoke(src / 1000, src % 1000)
            } else if (row >= 0 && col >= 0) {
                val fromRow = src / 1000; val fromCol = src % 1000
                // Removing the source shifts later columns left, so moving from 1 to 4 in row 2
                // lands at col 3 and selects 2003, while onMove still receives 4.
                val newCol = if (fromRow == row && fromCol < col) col - 1 else col
                selected = row * 1000 + newCol
                onMove?.invoke(fromRow, fromCol, row, col)
            }
            invalidate()
        }
    }
}
