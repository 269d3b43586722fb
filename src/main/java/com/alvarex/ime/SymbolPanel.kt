/*
 * Shows symbols in a panel: a category list beside a scrolling grid that is drawn by hand, and a
 * footer with ABC, space and backspace keys. Tapping the search field hides the body and footer,
 * and shows SearchKeys letters plus one 46dp slot for either a horizontal strip of results or a
 * message. select fills the grid through symbolsOf, while setSearching and changeQuery update the
 * shared state isSearching and query and then call refresh, which decides what is visible. Taps in
 * the grid or in the result strip both go through choose, which can record the symbol in
 * SharedPreferences before passing it to commit.
 */
package com.alvarex.ime

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextUtils
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.OverScroller
import android.widget.ScrollView
import android.widget.TextView
import com.alvarex.ime.KeyboardMaterial.Companion.SYMBOL_CATEGORY
import com.alvarex.ime.KeyboardMaterial.Companion.SYMBOL_CATEGORY_WIDTH
import com.alvarex.ime.KeyboardMaterial.Companion.SYMBOL_CELL
import com.alvarex.ime.KeyboardMaterial.Companion.SYMBOL_SIZE
import kotlin.math.min

/**
 * searchChanged runs on every setSearching call, even when the value does not change; backspace
 * and space are views created by the caller and moved into this panel's footer.
 */
class SymbolPanel(
    context: Context,
    dark: Boolean,
    private val glass: Boolean,
    private val recordRecent: Boolean,
    private val searchChanged: (Boolean) -> Unit,
    private val returnToKeyboard: () -> Unit,
    private val backspace: View,
    private val space: View,
    private val commit: (String) -> Unit
) : LinearLayout(context) {
    private val material = KeyboardMaterial(dark, resources.displayMetrics.density)
    private val ink = material.text
    private val catalog = SymbolCatalog.get()
    /**
     * Recent symbols are stored under the key "items" as one newline-joined string, written by
     * choose and read by recentSymbols.
     */
    private val recent = context.getSharedPreferences("symbol-panel", Context.MODE_PRIVATE)
    private val queryLabel = TextView(context)
    private val cancel = ImageView(context)
    private val body = LinearLayout(context)
    private val categoryList = LinearLayout(context).apply { orientation = VERTICAL }
    private val grid = SymbolGrid()
    private val results = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val resultScroll = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        addView(results)
    }
    private val empty = TextView(context)
    /**
     * The first callback appends a letter only while the query is shorter than 24 characters, so a
     * 25th letter is ignored; the second drops the last character and leaves an empty query empty.
     */
    private val letters = SearchKeys.build(
        context, material, glass,
        { if (query.length < 24) changeQuery(query + it) },
        { changeQuery(query.dropLast(1)) },
        { returnToKeyboard() },
        { setSearching(false) }
    )
    private val footer = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val categoryViews = mutableListOf<TextView>()
    /**
     * Index into catalog.categories, which selectedTitle reads, so it must stay within that list's
     * bounds.
     */
    private var selected = 0
    internal var isSearching = false
        private set
    private var query = ""

    init {
        orientation = VERTICAL
        background = material.keyboardBackground(glass)

        val header = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val search = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = material.ripple(material.shape(material.letter, 6), 6)
            setPadding(dp(8), 0, dp(4), 0)
            contentDescription = "搜索符号"
            isClickable = true
            setOnClickListener { if (!isSearching) setSearching(true) }
        }
        search.addView(ImageView(context).apply {
            setImageResource(R.drawable.ic_app_search)
            imageTintList = ColorStateList.valueOf(material.secondary)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }, LayoutParams(dp(16), dp(16)))
        queryLabel.textSize = 13f
        queryLabel.maxLines = 1
        queryLabel.ellipsize = TextUtils.TruncateAt.START
        queryLabel.setPadding(dp(6), 0, 0, 0)
        queryLabel.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        search.addView(queryLabel, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        header.addView(search, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        cancel.setImageResource(R.drawable.ic_app_clear)
        cancel.imageTintList = ColorStateList.valueOf(material.secondary)
        cancel.scaleType = ImageView.ScaleType.CENTER_INSIDE
        cancel.setPadding(dp(8), dp(8), dp(8), dp(8))
        cancel.contentDescription = "取消搜索"
        cancel.background = material.ripple(null)
        cancel.visibility = GONE
        cancel.setOnClickListener { setSearching(false) }
        header.addView(cancel, LayoutParams(dp(36), ViewGroup.LayoutParams.MATCH_PARENT))
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, dp(36)))

        // categoryViews is filled in catalog order, so a view's position equals the category index
        // that select(index) styles.
        catalog.categories.forEachIndexed { index, category ->
            val item = TextView(context).apply {
                text = category.title
                gravity = Gravity.CENTER
                textSize = 13f
                maxLines = 1
                contentDescription = category.title
                setOnClickListener { select(index) }
            }
            categoryViews += item
            categoryList.addView(item, LayoutParams(LayoutParams.MATCH_PARENT, dp(SYMBOL_CATEGORY)))
        }
        body.addView(ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            background = material.shape(material.function, 8)
            addView(categoryList)
        }, LayoutParams(dp(SYMBOL_CATEGORY_WIDTH), ViewGroup.LayoutParams.MATCH_PARENT))
        body.addView(grid.apply { contentDescription = "符号列表" }, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
            marginStart = dp(4)
        })
        // The body and the letters view both take the leftover height with weight 1, and refresh
        // keeps only one of them visible.
        addView(body, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply {
            topMargin = dp(4)
        })

        empty.textSize = 14f
        empty.gravity = Gravity.CENTER
        empty.setTextColor(material.secondary)
        empty.visibility = GONE
        // empty and resultScroll share the same 46dp row, and refresh shows at most one of them.
        addView(empty, LayoutParams(LayoutParams.MATCH_PARENT, dp(46)))
        resultScroll.visibility = GONE
        addView(resultScroll, LayoutParams(LayoutParams.MATCH_PARENT, dp(46)))
        letters.visibility = GONE
        addView(letters, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        footer.addView(Button(context).apply {
            text = "ABC"
            isAllCaps = false
            textSize = 15f
            setTextColor(ink)
            minWidth = 0
            minimumWidth = 0
            minHeight = 0
            minimumHeight = 0
            stateListAnimator = null
            background = material.key(glass, true)
            contentDescription = "返回键盘"
            setOnClickListener { returnToKeyboard() }
        }, LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT))
        (space.parent as? ViewGroup)?.removeView(space)
        footer.addView(space, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
            marginStart = dp(6)
            marginEnd = dp(6)
        })
        (backspace.parent as? ViewGroup)?.removeView(backspace)
        footer.addView(backspace, LayoutParams(dp(48), ViewGroup.LayoutParams.MATCH_PARENT))
        addView(footer, LayoutParams(LayoutParams.MATCH_PARENT, dp(40)).apply { topMargin = dp(4) })

        // The first category is shown without animation, then refresh sets up the views for the
        // non-search state.
        select(0, animate = false)
        refresh()
    }

    // 最近使用的符号，按换行分隔保存。
    private fun recentSymbols(): List<String> =
        (recent.getString("items", "") ?: "").split('\n').filter { it.isNotBlank() }

    /**
     * For the "common" category, recents come first and distinct keeps the first occurrence, so
     * recents [★, ✓] with symbols [✓, ✗] give [★, ✓, ✗].
     */
    private fun symbolsOf(index: Int): List<String> {
        val category = catalog.categories[index]
        return if (category.key == "common") (recentSymbols() + category.symbols).distinct()
        else category.symbols
    }

    /**
     * Restyles every category entry, not only the old and new ones, so the views never disagree
     * with selected.
     */
    private fun select(index: Int, animate: Boolean = true) {
        selected = index
        categoryViews.forEachIndexed { i, view ->
            val active = i == index
            view.setTextColor(if (active) ink else material.secondary)
            view.typeface = android.graphics.Typeface.create(
                if (active) "sans-serif-medium" else "sans-serif", android.graphics.Typeface.NORMAL)
            view.background = if (active) material.shape(material.letter, 8) else null
            view.isSelected = active
        }
        grid.setItems(symbolsOf(index))
        // The grid starts transparent and 10dp low, then springs back into place; this is skipped
        // when Motion.reduced reports reduced motion.
        if (animate && !Motion.reduced(grid)) {
            grid.alpha = 0f
            grid.translationY = dp(10).toFloat()
            Motion.spring(grid, Motion.Prop.ALPHA, 1f, Motion.Tier.DAILY)
            Motion.spring(grid, Motion.Prop.Y, 0f, Motion.Tier.SPATIAL)
        }
    }

    internal val selectedTitle: String
        get() = catalog.categories[selected].title

    /**
     * The query is cleared only on leaving search, so entering search always starts with an empty
     * query.
     */
    private fun setSearching(value: Boolean) {
        isSearching = value
        if (!value) query = ""
        searchChanged(value)
        cancel.visibility = if (value) VISIBLE else GONE
        refresh()
    }

    private fun changeQuery(value: String) {
        query = value
        refresh()
    }

    /**
     * Must run after any change to query or isSearching, because it alone sets the visibility of
     * body, footer, letters, results and message.
     */
    private fun refresh() {
        queryLabel.text = query.ifBlank { "搜索符号，如 jiantou、勾、arrow" }
        queryLabel.setTextColor(if (query.isBlank()) material.secondary else ink)
        body.visibility = if (isSearching) GONE else VISIBLE
        footer.visibility = if (isSearching) GONE else VISIBLE
        letters.visibility = if (isSearching) VISIBLE else GONE
        if (!isSearching) {
            resultScroll.visibility = GONE
            empty.visibility = GONE
            return
        }
        // A blank query skips the catalog search and shows the prompt message; otherwise at most
        // 80 matches are shown, and the result views are rebuilt from scratch.
        val result = if (query.isBlank()) emptyList() else catalog.search(query).take(MAX_RESULTS)
        results.removeAllViews()
        result.forEach { symbol ->
            results.addView(TextView(context).apply {
                text = symbol
                textSize = SYMBOL_SIZE
                gravity = Gravity.CENTER
                setTextColor(ink)
                contentDescription = catalog.label(symbol)
                background = material.ripple(null)
                setPadding(dp(8), 0, dp(8), 0)
                minWidth = dp(38)
                setOnClickListener { choose(symbol) }
            }, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        }
        // Scrolls back to the start so a new result list is not shown partly scrolled.
        resultScroll.scrollTo(0, 0)
        resultScroll.visibility = if (result.isEmpty()) GONE else VISIBLE
        empty.text = if (query.isBlank()) "输入名称、拼音或首字母" else "未找到匹配符号"
        empty.visibility = if (result.isEmpty()) VISIBLE else GONE
    }

    /**
     * The chosen symbol moves to the front and distinct drops its older entry, so [a, b, c] with b
     * chosen becomes [b, a, c], trimmed to 24; it is saved before commit runs.
     */
    private fun choose(symbol: String) {
        if (recordRecent) {
            val recents = (listOf(symbol) + recentSymbols()).distinct().take(MAX_RECENT)
            recent.edit().putString("items", recents.joinToString("\n")).apply()
        }
        commit(symbol)
    }

    // 定位符号所在格的屏幕中心坐标。
    internal fun locate(symbol: String): Pair<Float, Float>? = grid.locate(symbol)

    /**
     * Draws every cell on one canvas instead of using child views, and scrolls its own scrollY
     * using a GestureDetector for drags and an OverScroller for flings.
     */
    private inner class SymbolGrid : View(context) {
        private var items = listOf<String>()
        // A placeholder until relayout computes the real values from the width.
        private var columns = 6
        private var cell = 0f
        private var contentHeight = 0f
        private val scroller = OverScroller(context)
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            color = ink
        }
        private val keyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = material.letter }
        private val pressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = material.pressed }
        private val rect = RectF()
        // Index of the highlighted cell, or -1 when no cell is highlighted.
        private var pressed = -1
        private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                // Stops any running fling, and returns true so the detector receives the rest of
                // the gesture.
                scroller.forceFinished(true)
                pressed = hit(e.x, e.y)
                invalidate()
                return true
            }

            // A drag clears the highlight; dy is positive when the finger moves up, which
            // increases scrollY, and the result is clamped to the range 0 to maxScroll.
            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                pressed = -1
                scrollTo(0, (scrollY + dy).toInt().coerceIn(0, maxScroll()))
                return true
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                // Velocity is positive for a downward swipe, which should lower scrollY, so it is
                // negated; computeScroll then applies each step.
                scroller.fling(0, scrollY, 0, -vy.toInt(), 0, 0, 0, maxScroll())
                postInvalidateOnAnimation()
                return true
            }

            // Taps on blank cells return -1 and are ignored.
            override fun onSingleTapUp(e: MotionEvent): Boolean {
                hit(e.x, e.y).takeIf { it >= 0 }?.let { choose(items[it]) }
                return true
            }
        })

        fun setItems(value: List<String>) {
            items = value
            scrollTo(0, 0)
            relayout()
        }

        // Width is zero before the first layout, and onSizeChanged calls this again later. If the
        // width holds 7.8 cells, columns is 7 (clamped to 4–10) and cell is width/7; 25 items in 6
        // columns give ceil(25/6) = 5 rows of height.
        private fun relayout() {
            if (width == 0) return
            columns = (width / dp(SYMBOL_CELL).toFloat()).toInt().coerceIn(4, 10)
            cell = width / columns.toFloat()
            contentHeight = ((items.size + columns - 1) / columns) * cell
            // scaledDensity makes the symbol size follow the user's font scale.
            paint.textSize = SYMBOL_SIZE * resources.displayMetrics.scaledDensity
            invalidate()
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = relayout()
        // Zero when the content fits, which disables scrolling.
        private fun maxScroll(): Int = (contentHeight - height).toInt().coerceAtLeast(0)

        // Called while drawing; it keeps asking for frames until the fling ends.
        override fun computeScroll() {
            if (scroller.computeScrollOffset()) {
                scrollTo(0, scroller.currY)
                postInvalidateOnAnimation()
            }
        }

        // The row is counted from the content top by adding scrollY, and the column is clamped to
        // the last column; with 6 columns and 10 items, row 1 column 5 gives 11, which is out of
        // range, so -1.
        private fun hit(x: Float, y: Float): Int {
            if (cell <= 0f) return -1
            val row = ((y + scrollY) / cell).toInt()
            val column = (x / cell).toInt().coerceIn(0, columns - 1)
            return (row * columns + column).takeIf { it in items.indices } ?: -1
        }

        // If the cell is cut off, the grid scrolls first, clamped to the range 0 to maxScroll. The
        // centre is then computed against the new scrollY, in screen coordinates.
        fun locate(symbol: String): Pair<Float, Float>? {
            val index = items.indexOf(symbol).takeIf { it >= 0 } ?: return null
            val top = index / columns * cell
            // 符号所在格未完全可见时先滚动过去
            if (top < scrollY || cell + top > scrollY + height) {
                scrollTo(0, top.toInt().coerceIn(0, maxScroll()))
            }
            val location = IntArray(2)
            getLocationOnScreen(location)
            return (location[0] + (index % columns + 0.5f) * cell) to (location[1] + top + cell / 2f - scrollY)
        }

        // The highlight is cleared on up or cancel whether or not a tap happened. Parents are
        // asked not to intercept, so they cannot take the grid's vertical drags.
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val handled = gestures.onTouchEvent(event)
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                pressed = -1
                invalidate()
            }
            parent?.requestDisallowInterceptTouchEvent(true)
            return handled || super.onTouchEvent(event)
        }

        // The canvas is already offset by scrollY, so cells are drawn at content coordinates. Only
        // the rows from the one at the top edge to the one at the bottom edge are drawn, capped at
        // the last item.
        override fun onDraw(canvas: Canvas) {
            if (cell <= 0f) return
            val first = (scrollY / cell).toInt().coerceAtLeast(0) * columns
            val last = min(items.size - 1, ((scrollY + height) / cell).toInt() * columns + columns - 1)
            val inset = dp(3).toFloat()
            val radius = dp(8).toFloat()
            for (index in first..last) {
                val left = (index % columns) * cell
                val top = (index / columns) * cell
                rect.set(left + inset, top + inset, left + cell - inset, top + cell - inset)
                canvas.drawRoundRect(rect, radius, radius, if (index == pressed) pressPaint else keyPaint)
                val text = items[index]
                val size = paint.textSize
                val width = paint.measureText(text)
                // Wide text is shrunk in proportion: with a rect 40 wide and an inset of 3 there
                // are 37 units, so text measuring 74 at size 20 drops to 10; the size is restored
                // after drawing.
                if (width > rect.width() - inset) paint.textSize = (rect.width() - inset) * size / width
                canvas.drawText(text, rect.centerX(), rect.centerY() - (paint.descent() + paint.ascent()) / 2f, paint)
                paint.textSize = size
            }
        }
    }

    /**
     * Converts dp to pixels and adds 0.5 so the result rounds to the nearest pixel instead of
     * truncating.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        private const val MAX_RECENT = 24
        private const val MAX_RESULTS = 80
    }
}
