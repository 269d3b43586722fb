/*
 * Implements the emoji picker view for the input method, stacked as a search row, a custom-drawn
 * sheet that scrolls sideways through every category, a search result row with letter keys, and a
 * bottom bar holding a return button, the category tab strip and the host's backspace view. The
 * catalog is parsed once per process on a worker thread and handed back on the main looper. Once
 * it arrives, the sections are built, the tabs are created and refresh() chooses which views are
 * visible. The catalog, the query and the search flag are shared state, and setSearching and
 * changeQuery both end in refresh. The sheet's scroll position sets currentSection, and
 * updateTabSelection mirrors that value onto the tabs.
 */
package com.alvarex.ime

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextUtils
import android.view.GestureDetector
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import kotlin.math.abs

/** Emoji panel with a horizontally scrolling sheet, category tabs and search. */
class EmojiPanel(
    context: Context,
    dark: Boolean,
    private val glass: Boolean,
    private val recordRecent: Boolean,
    private val searchChanged: (Boolean) -> Unit,
    private val returnToKeyboard: () -> Unit,
    private val backspace: View,
    private val commit: (String) -> Unit,
) : LinearLayout(context) {
    /**
     * Source of the text and secondary colours, the highlight and letter colours, and every
     * background and ripple drawable used below.
     */
    private val material = KeyboardMaterial(dark, resources.displayMetrics.density)
    private val ink = material.text
    /**
     * Under the key "items", holds recently picked emoji texts joined by newlines, newest first
     * and capped at MAX_RECENT by select.
     */
    private val recent = context.getSharedPreferences("", Context.MODE_PRIVATE)
    /**
     * Tab strip that acts as a scrubber: dragging across it jumps the sheet to the section under
     * the finger.
     */
    private val tabs = object : LinearLayout(context) {
        init { gravity = Gravity.CENTER_VERTICAL }

        private val slop = ViewConfiguration.get(context).scaledTouchSlop
        private var downX = 0f
        private var scrubbing = false
        // Reset to -1 on each down so the first scrubbed position always scrolls and ticks.
        private var lastIndex = -1

        // Tapping a category is a plain ImageView click; only a deliberate
        // horizontal drag turns the strip into a scrubber.
        override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
            // Only horizontal travel is measured. Once it exceeds the touch slop outside search
            // mode, returning true takes the gesture away from the tab ImageView, so its click
            // never fires, and ancestors are told not to intercept.
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downX = e.x
                    scrubbing = false
                    lastIndex = -1
                }
                MotionEvent.ACTION_MOVE -> if (!search && abs(e.x - downX) > slop) {
                    scrubbing = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
            }
            return scrubbing
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            // Guards the division below against a strip with no tabs.
            if (childCount == 0) return false
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    // The strip is split into equal slots. With a 900 px strip and 10 tabs each
                    // slot is 90 px, so x = 275 gives slot 3; touches past either end are clamped
                    // to the first or last tab.
                    val index = (e.x / (width.toFloat() / childCount)).toInt()
                        .coerceIn(0, childCount - 1)
                    // Scrolls and ticks only when the finger crosses into another slot, not on
                    // every move event.
                    if (index != lastIndex) {
                        lastIndex = index
                        // Jumps without animation so the sheet keeps pace with the finger.
                        sheet.scrollToSection(index, animate = false)
                        performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> scrubbing = false
            }
            // Claims every event so the strip keeps receiving moves and the final up while
            // scrubbing.
            return true
        }
    }
    private val sheet = EmojiSheet()
    private val searchField = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val queryLabel = TextView(context)
    private val clearQuery = ImageView(context)
    /**
     * Button shown only in search mode; it leaves search.
     */
    private val cancelSearch = ImageView(context).apply {
        setImageResource(R.drawable.ic_app_clear)
        imageTintList = ColorStateList.valueOf(material.secondary)
        scaleType = ImageView.ScaleType.CENTER_INSIDE
        // An 8 dp inset, truncated rather than rounded as dp() would do.
        val pad = (resources.displayMetrics.density * 4f * 2f).toInt()
        setPadding(pad, pad, pad, pad)
        contentDescription = ""
        background = material.ripple(null)
        setOnClickListener { setSearching(false) }
    }
    private val results = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val resultScroll = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        addView(results)
    }
    /**
     * Container for the letter keys built by buildLetters, visible only while searching.
     */
    private val letters = LinearLayout(context).apply { orientation = VERTICAL }
    private val empty = TextView(context)
    /**
     * Skin-tone popup. Scrolling, selecting, starting a new popup, toggling search and detaching
     * all dismiss it.
     */
    private var tones: PopupWindow? = null

    /**
     * Null until the catalog arrives. refresh does nothing while it is null.
     */
    private var current: EmojiCatalog? = null
    private var query = ""
    /**
     * True while the panel is in search mode. It disables tab scrubbing and tab highlighting and
     * switches refresh to the results layout.
     */
    private var search = false

    /**
     * Child order is search row, message, sheet, result row, letters, bottom bar. The message,
     * sheet and letters each take weight 1, and refresh hides all but the ones needed for the
     * current mode.
     */
    init {
        orientation = VERTICAL
        background = material.keyboardBackground(glass)

        val searchRow = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        searchField.background = material.ripple(
            material.shape(material.letter, radius = 6), radius = 6,
        )
        searchField.setPadding(dp(8), 0, dp(4), 0)
        searchField.contentDescription = ""
        searchField.isClickable = true
        // Tapping the field only enters search. While searching, the letter keys type the query
        // instead.
        searchField.setOnClickListener { if (!search) setSearching(true) }
        searchField.addView(icon(R.drawable.ic_app_search, material.secondary), LayoutParams(dp(16), dp(16)))
        queryLabel.apply {
            textSize = 13f
            maxLines = 1
            // Ellipsizing at the start keeps the most recently typed end of a long query visible.
            ellipsize = TextUtils.TruncateAt.START
            setPadding(dp(6), 0, 0, 0)
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        searchField.addView(queryLabel, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        clearQuery.apply {
            setImageResource(R.drawable.ic_app_clear)
            imageTintList = ColorStateList.valueOf(material.secondary)
            contentDescription = ""
            visibility = View.GONE
            setOnClickListener { changeQuery("") }
        }
        searchField.addView(clearQuery, LayoutParams(dp(24), dp(24)))
        searchRow.addView(searchField, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        cancelSearch.visibility = View.GONE
        searchRow.addView(cancelSearch, LayoutParams(dp(36), LayoutParams.MATCH_PARENT))
        addView(searchRow, LayoutParams(LayoutParams.MATCH_PARENT, dp(36)))
        empty.apply {
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(material.secondary)
            text = "正在加载表情"
        }
        // Until the catalog loads, the sheet is hidden and this loading message fills the space.
        addView(empty, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(sheet, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f).apply { topMargin = dp(4) })
        addView(resultScroll, LayoutParams(LayoutParams.MATCH_PARENT, dp(46)))
        addView(letters, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        buildLetters()
        resultScroll.visibility = View.GONE
        letters.visibility = View.GONE
        sheet.visibility = View.GONE

        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(button("") { returnToKeyboard() }.apply {
                contentDescription = ""
                textSize = 15f
                background = material.key(glass, function = true)
            }, LayoutParams(dp(48), LayoutParams.MATCH_PARENT))
            addView(tabs, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
                marginStart = dp(4)
                marginEnd = dp(4)
            })
            (backspace.parent as? ViewGroup)?.removeView(backspace)
            addView(backspace, LayoutParams(dp(48), LayoutParams.MATCH_PARENT))
        }, LayoutParams(LayoutParams.MATCH_PARENT, dp(40)).apply { topMargin = dp(4) })

        // The catalog is parsed off the main thread and delivered back on it.
        val assets = context.applicationContext.assets
        // Runs on the main thread. A null catalog means loading failed, so only the message text
        // is replaced and the panel stays without a sheet.
        val apply: (EmojiCatalog?) -> Unit = { catalog ->
            current = catalog
            if (catalog == null) empty.text = ""
            else {
                // The sections must be set before buildTabs, because the tabs are built from
                // sheet.sectionKeys and currentSection.
                sheet.setSections(sections(catalog))
                buildTabs()
                refresh()
            }
        }
        // A catalog cached by an earlier panel is applied at once, inside the constructor.
        // Otherwise the single worker thread re-checks the cache in case a queued job has just
        // filled it. runCatching turns read or parse errors into null, and only a successful parse
        // is cached, so a later panel tries again.
        loaded?.let(apply) ?: worker.execute {
            val catalog = loaded ?: runCatching {
                assets.open("Emoji/catalog.tsv").bufferedReader().use {
                    EmojiCatalog.read(it.lineSequence())
                }
            }.getOrNull()?.also { loaded = it }
            // Views may only be touched on the main thread, so the result is posted back there.
            main.post { apply(catalog) }
        }
    }

    /**
     * Dismisses any open skin-tone popup before the panel leaves the window.
     */
    override fun onDetachedFromWindow() {
        tones?.dismiss()
        super.onDetachedFromWindow()
    }

    private class Section(val key: String, val title: String, val entries: List<EmojiEntry>)

    /**
     * All categories laid out back to back in one horizontally scrolling strip,
     * filled column by column.
     */
    private inner class EmojiSheet : View(context) {
        /**
         * starts holds each section's left edge in content pixels and widths its band width. Both
         * are filled by relayout and stay empty until the view has a size.
         */
        private var sections: List<Section> = emptyList()
        private var starts = intArrayOf()
        private var widths = intArrayOf()
        private var rows = 5
        private var cellW = 1f
        private var cellH = 1f
        private var contentWidth = 0
        /**
         * Starts at 1 so that, before any layout, the section after the recents is the default.
         */
        var currentSection = 1
            private set
        val scroller = android.widget.OverScroller(context)

        // Section and index of the cell under the finger, highlighted while pressed.
        private var pressed: Pair<Int, Int>? = null

        private val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
        private val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = material.secondary
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        private val pressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = material.function }
        private val rect = RectF()

        val sectionKeys: List<String> get() = sections.map(Section::key)
        val sectionTitles: List<String> get() = sections.map(Section::title)
        /**
         * Height of the band at the top that holds the section titles. Cells sit below it.
         */
        private val titleH get() = dp(22).toFloat()

        fun setSections(value: List<Section>) {
            sections = value
            // The sheet opens on the recents (index 0) unless the first section is missing or
            // empty, in which case it opens on index 1.
            currentSection = if (value.firstOrNull()?.entries.isNullOrEmpty()) 1 else 0
            relayout()
            // Deferred with post. scrollToSection ignores an index outside starts, so the jump
            // only happens if relayout has filled the arrays by then.
            post { scrollToSection(currentSection, animate = false) }
        }

        /**
         * Replaces the content but keeps currentSection and the clamped scroll position. The
         * recents tab uses this to refresh its section in place.
         */
        fun updateSections(value: List<Section>) {
            sections = value
            relayout()
        }

        /**
         * Worked example at density 2 with a 200 px height: titleH is 44 and a cell must be at
         * least 72, so 156/72 gives 2, which is clamped up to 3 rows of 52 px. A 1080 px width
         * over 92 px gives 11.7 columns of about 92.3 px each. A section of 100 entries then needs
         * ceil(100/3) = 34 columns.
         */
        private fun relayout() {
            // Skipped until measured. onSizeChanged calls this again once a real size exists.
            if (width == 0 || height == 0) return
            val minCellH = dp(36)
            rows = ((height - titleH) / minCellH).toInt().coerceIn(3, 5)
            cellH = (height - titleH) / rows
            // The fractional column count stretches the cells to fill the width exactly, with at
            // least 6 columns on narrow views.
            val columnCount = (width.toFloat() / dp(46)).coerceAtLeast(6f)
            cellW = width / columnCount
            emojiPaint.textSize = minOf(cellH, cellW) * 0.72f
            titlePaint.textSize = 11f * resources.displayMetrics.scaledDensity
            var x = 0
            starts = IntArray(sections.size)
            widths = IntArray(sections.size)
            for ((i, section) in sections.withIndex()) {
                starts[i] = x
                val columns = maxOf(1, (section.entries.size + rows - 1) / rows)
                val title = titlePaint.measureText(section.title) + dp(16)
                // 最近使用为空时仍保留说明位置，避免像异常截断的分类。
                widths[i] = maxOf((columns * cellW).toInt(), title.toInt(), if (section.entries.isEmpty()) dp(120) else 0)
                x += widths[i] + dp(8)
            }
            contentWidth = x
            // The content may have shrunk, so the current offset is pulled back into range.
            scrollTo(scrollX.coerceIn(0, maxScroll()), 0)
            invalidate()
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) = relayout()

        private fun maxScroll() = (contentWidth - width).coerceAtLeast(0)

        /**
         * Advances both startScroll animations and flings one frame at a time until the scroller
         * finishes.
         */
        override fun computeScroll() {
            if (scroller.computeScrollOffset()) {
                scrollTo(scroller.currX, 0)
                postInvalidateOnAnimation()
            }
        }

        /**
         * With a width of 1000 and scrollX 2000, the probe point is 2300, and the last section
         * starting at or before 2300 becomes current. The probe sits 30% of the way in so a
         * section counts as current slightly before its start reaches the left edge.
         */
        override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
            super.onScrollChanged(l, t, oldl, oldt)
            tones?.dismiss()
            // The section whose band covers the left edge (lead-in of 30% screen width).
            val point = l + width * 0.3f
            val index = starts.indices.lastOrNull { starts[it] <= point } ?: 0
            if (index != currentSection) {
                currentSection = index
                if (!search) updateTabSelection()
            }
        }

        /**
         * Sections near the end are clamped to maxScroll, so their start may not reach the left
         * edge. Animation lasts 260 ms and is skipped when system animators are off.
         */
        fun scrollToSection(index: Int, animate: Boolean = true) {
            if (index !in starts.indices) return
            val target = starts[index].coerceIn(0, maxScroll())
            scroller.forceFinished(true)
            if (animate && android.animation.ValueAnimator.areAnimatorsEnabled()) {
                scroller.startScroll(scrollX, 0, target - scrollX, 0, 260)
                postInvalidateOnAnimation()
            } else scrollTo(target, 0)
            // Set after the scroll so the requested section wins over whatever onScrollChanged
            // derived for a clamped offset. During an animated scroll, later frames recompute it.
            currentSection = index
            updateTabSelection()
        }

        /**
         * Cells fill column by column. With 3 rows, index 7 lands in column 2, row 1. The
         * rectangle is in content coordinates and does not include scrollX.
         */
        fun cellRect(section: Int, index: Int, out: RectF) {
            val column = index / rows
            val row = index % rows
            val left = starts[section] + column * cellW
            out.set(left, titleH + row * cellH, left + cellW, titleH + (row + 1) * cellH)
        }

        /**
         * Returns a section and index pair, or null for the title band, the 8 dp gaps and unfilled
         * cells. Any x past a band's columns yields an index at or above the entry count, so those
         * points are rejected too.
         */
        fun hit(x: Float, y: Float): Pair<Int, Int>? {
            if (y < titleH) return null
            val at = x + scrollX
            val section = starts.indices.lastOrNull { starts[it] <= at } ?: return null
            val column = ((at - starts[section]) / cellW).toInt()
            val row = ((y - titleH) / cellH).toInt().coerceIn(0, rows - 1)
            val index = column * rows + row
            return if (index >= 0 && index < sections[section].entries.size) section to index else null
        }

        /**
         * Finds the first section holding the text, which may be the recents. If the cell is not
         * fully on screen, it jumps so the cell sits one cell width from the left edge. Returns
         * the cell centre in screen coordinates.
         */
        fun locate(text: String): Pair<Float, Float>? {
            val section = sections.indexOfFirst { it.entries.any { e -> e.text == text } }
                .takeIf { it >= 0 } ?: return null
            val index = sections[section].entries.indexOfFirst { it.text == text }
            cellRect(section, index, rect)
            if (rect.left < scrollX || rect.right > scrollX + width) {
                scroller.forceFinished(true)
                scrollTo((rect.left - cellW).toInt().coerceIn(0, maxScroll()), 0)
            }
            val xy = IntArray(2)
            getLocationOnScreen(xy)
            return Pair(
                xy[0] + rect.centerX() - scrollX,
                xy[1] + rect.centerY(),
            )
        }

        private val gestures = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                // A touch stops any running fling.
                scroller.forceFinished(true)
                pressed = hit(e.x, e.y)
                invalidate()
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
                pressed = null  // scrolling cancels the press
                // dx is positive when the finger moves left, so adding it moves the view later
                // into the content. The result is clamped to the scrollable range.
                scrollTo((scrollX + dx.toInt()).coerceIn(0, maxScroll()), 0)
                return true
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, vx: Float, vy: Float): Boolean {
                pressed = null
                // The velocity is negated because the offset moves opposite to the finger. The
                // fling is bounded to 0..maxScroll.
                scroller.fling(scrollX, 0, -vx.toInt(), 0, 0, maxScroll(), 0, 0)
                postInvalidateOnAnimation()
                return true
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                // A tap commits the emoji under the finger. Taps on gaps or titles do nothing.
                hit(e.x, e.y)?.let { (s, i) -> select(sections[s].entries[i]) }
                pressed = null
                invalidate()
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                // Long-press an emoji for its skin tones.
                val (s, i) = hit(e.x, e.y) ?: return
                val entry = sections[s].entries[i]
                // Only emoji with skin-tone variants in the catalog open the popup.
                val tones = current?.skinTones(entry.text).orEmpty()
                if (tones.isEmpty()) return
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                val xy = IntArray(2)
                getLocationOnScreen(xy)
                cellRect(s, i, rect)
                // Converts the content-space cell to screen space, which is the coordinate system
                // showTones positions the popup in.
                rect.offset(xy[0].toFloat() - scrollX, xy[1].toFloat())
                showTones(entry, tones, RectF(rect))
            }
        })

        init {
            isHorizontalScrollBarEnabled = false
            contentDescription = ""
        }

        @android.annotation.SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(event: MotionEvent): Boolean {
            val consumed = gestures.onTouchEvent(event)
            // GestureDetector clears the press only on a tap, scroll or fling, so a release after
            // a plain hold is handled here.
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
                pressed = null
                invalidate()
            }
            // Keep the parent from intercepting the drag.
            parent?.requestDisallowInterceptTouchEvent(true)
            // The touch is consumed if either the detector or the base view handles it.
            return consumed || super.onTouchEvent(event)
        }

        /**
         * The canvas is already shifted by scrollX, so drawing uses content coordinates and
         * left..right is the visible range. Sections entirely outside that range are skipped.
         */
        override fun onDraw(canvas: Canvas) {
            val left = scrollX.toFloat()
            val right = left + width
            val baseline = (emojiPaint.ascent() + emojiPaint.descent()) / 2f
            for ((s, section) in sections.withIndex()) {
                if (s !in starts.indices) continue
                val start = starts[s].toFloat()
                if (start > right || start + widths[s] < left) continue
                // Pin the title to the left edge while its section is visible,
                // but keep it within the section's band.
                val titleX = (start.coerceAtLeast(left))
                    .coerceAtMost(start + widths[s] - titlePaint.measureText(section.title))
                canvas.drawText(section.title, titleX + dp(4), titleH - dp(4), titlePaint)
                // An empty section draws a placeholder line instead of cells.
                if (section.entries.isEmpty()) {
                    titlePaint.color = material.secondary
                    canvas.drawText("暂无最近使用", start + dp(4), titleH + cellH, titlePaint)
                    continue
                }
                // Draws only the columns in view. lastColumn may run past the data, and getOrNull
                // skips the missing cells.
                val firstColumn = ((left - start) / cellW).toInt().coerceAtLeast(0)
                val lastColumn = ((right - start) / cellW).toInt()
                for (column in firstColumn..lastColumn) {
                    for (row in 0 until rows) {
                        val i = column * rows + row
                        val entry = section.entries.getOrNull(i) ?: continue
                        cellRect(s, i, rect)
                        if (pressed == s to i) {
                            val inset = dp(2).toFloat()
                            canvas.drawRoundRect(
                                rect.left + inset, rect.top + inset,
                                rect.right - inset, rect.bottom - inset,
                                dp(8).toFloat(), dp(8).toFloat(), pressPaint,
                            )
                        }
                        // Subtracting the midpoint of ascent and descent centres the glyph
                        // vertically in its cell.
                        canvas.drawText(entry.text, rect.centerX(), rect.centerY() - baseline, emojiPaint)
                    }
                }
            }
        }
    }

    /**
     * Builds ten sections in a fixed order. Every key must be present in groupIcons, because
     * buildTabs looks them up with getValue, which throws on a missing key. Stored recents that
     * the catalog does not recognise are dropped.
     */
    private fun sections(catalog: EmojiCatalog): List<Section> {
        fun base(category: String) = catalog.categories[category].orEmpty().filterNot(::toned)
        val frequent = recent.getString("items", "").orEmpty()
            .split('\n').mapNotNull(catalog.byText::get)
        val extras = "".split(' ').map { EmojiEntry("", it, it, "", "") }
        return listOf(
            Section("recent", "", frequent),
            Section("people", "",
                base("Smileys & Emotion") +
                    base("People & Body")),
            Section("nature", "", base("Animals & Nature")),
            Section("food", "", base("Food & Drink")),
            Section("activity", "", base("Activities")),
            Section("travel", "", base("Travel & Places")),
            Section("objects", "", base("Objects")),
            Section("symbols", "", base("Symbols")),
            Section("flags", "", base("Flags")),
            Section("other", "", extras + catalog.categories["Component"].orEmpty()),
        )
    }

    // Whether the emoji carries a skin-tone modifier (U+1F3FB–U+1F3FF).
    private fun toned(e: EmojiEntry) = e.text.codePoints().anyMatch { it in 0x1F3FB..0x1F3FF }

    /**
     * Skips tabs already in the right state, so the spring animation runs only on a newly selected
     * tab. In search mode no tab is selected.
     */
    private fun updateTabSelection() {
        val selected = sheet.currentSection
        for (index in 0 until tabs.childCount) {
            val tab = tabs.getChildAt(index) as? ImageView ?: continue
            val on = !search && index == selected
            if (tab.isSelected == on) continue
            tab.isSelected = on
            tab.imageTintList = ColorStateList.valueOf(if (on) ink else material.secondary)
            tab.background = material.ripple(if (on) material.shape(material.function, radius = 8) else null, radius = 8)
            // The scale-up pop is skipped when reduced motion applies to the tab.
            if (on && !Motion.reduced(tab)) {
                tab.scaleX = 0.86f
                tab.scaleY = 0.86f
                Motion.spring(tab, Motion.Prop.SCALE, 1f, Motion.Tier.KEY)
            }
        }
    }

    /**
     * Rebuilds the strip from scratch, one tab per section, so a tab's position equals its section
     * index.
     */
    private fun buildTabs() {
        tabs.removeAllViews()
        val selected = sheet.currentSection
        sheet.sectionKeys.forEachIndexed { index, key ->
            val active = !search && index == selected
            val tab = ImageView(context).apply {
                setImageResource(groupIcons.getValue(key))
                imageTintList = ColorStateList.valueOf(if (active) ink else material.secondary)
                scaleType = ImageView.ScaleType.CENTER_INSIDE
                setPadding(dp(6), dp(6), dp(6), dp(6))
                contentDescription = sheet.sectionTitles[index]
                isSelected = active
                background = material.ripple(
                    if (active) material.shape(material.function, radius = 8) else null,
                    radius = 8,
                )
                setOnClickListener {
                    if (search) setSearching(false)
                    // select stores recents without touching the sheet, so the recents section is
                    // rebuilt from preferences before scrolling to it.
                    if (key == "recent") current?.let { sheet.updateSections(sections(it)) }
                    sheet.scrollToSection(index)
                }
            }
            tabs.addView(tab, LayoutParams(0, dp(36), 1f))
        }
    }

    // Letter keys for typing the search query.
    private fun buildLetters() {
        letters.addView(
            SearchKeys.build(
                context, material, glass,
                onChar = ::append,
                onDelete = { changeQuery(query.dropLast(1)) },
                onBack = { returnToKeyboard() },
                onDone = { setSearching(false) },
            ),
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
        )
    }

    /**
     * Characters beyond 40 are ignored.
     */
    private fun append(c: Char) {
        if (query.length < 40) changeQuery(query + c)
    }

    /**
     * The query is cleared before refresh on exit. The tabs are rebuilt so all are deselected
     * while searching. The host is told through searchChanged.
     */
    private fun setSearching(value: Boolean) {
        search = value
        tones?.dismiss()
        if (!search) query = ""
        searchChanged(search)
        cancelSearch.visibility = if (search) VISIBLE else GONE
        buildTabs()
        refresh()
    }

    private fun changeQuery(value: String) {
        query = value
        refresh()
    }

    /**
     * Outside search, only the sheet shows. In search, the letter keys show, and a non-blank query
     * lists up to MAX_RESULTS matches, with skin-toned variants removed.
     */
    private fun refresh() {
        val catalog = current ?: return
        queryLabel.text = query.ifBlank { "" }
        queryLabel.setTextColor(if (query.isBlank()) material.secondary else ink)
        clearQuery.visibility = if (query.isBlank()) View.GONE else View.VISIBLE
        if (!search) {
            sheet.visibility = View.VISIBLE
            resultScroll.visibility = View.GONE
            letters.visibility = View.GONE
            empty.visibility = View.GONE
            return
        }
        sheet.visibility = View.GONE
        letters.visibility = View.VISIBLE
        val found = if (query.isBlank()) emptyList() else catalog.search(query)
            .filterNot(::toned).take(MAX_RESULTS)
        results.removeAllViews()
        found.forEach { entry ->
            results.addView(TextView(context).apply {
                text = entry.text
                textSize = 25f
                gravity = Gravity.CENTER
                setTextColor(ink)
                contentDescription = entry.label
                background = material.ripple(null)
                setOnClickListener {
                    select(entry)
                    setSearching(false)
                }
            }, LayoutParams(dp(38), LayoutParams.MATCH_PARENT))
        }
        // Each new result list starts scrolled to its first entry.
        resultScroll.scrollTo(0, 0)
        resultScroll.visibility = if (found.isEmpty()) View.GONE else View.VISIBLE
        empty.text = if (query.isBlank()) "输入拼音或英文，例如 pingguo、apple" else "未找到匹配表情"
        empty.visibility = if (found.isEmpty()) View.VISIBLE else View.GONE
        (empty.layoutParams as LayoutParams).apply {
            height = dp(46)
            weight = 0f
        }
        empty.requestLayout()
    }

    private fun select(entry: EmojiEntry) {
        tones?.dismiss()
        // The picked text is put first, blanks are dropped and duplicates keep their first,
        // newest, position. With stored A, B, C, picking B gives B, A, C. The list is capped at
        // MAX_RECENT.
        if (recordRecent && entry.category.isNotEmpty()) {
            val updated = (listOf(entry.text) + recent.getString("items", "").orEmpty().split('\n'))
                .filter { it.isNotBlank() }.distinct().take(MAX_RECENT)
            recent.edit().putString("items", updated.joinToString("\n")).apply()
        }
        commit(entry.text)
    }

    /**
     * Popup row with the emoji and its skin-tone variants, shown above the
     * anchor cell. Touches outside the popup dismiss it.
     */
    private fun showTones(base: EmojiEntry, variants: List<EmojiEntry>, anchor: RectF) {
        // The base emoji comes first, followed by its variants, each in a 38 dp cell.
        tones?.dismiss()
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            background = material.panel(glass, radius = 12)
            setPadding(dp(4), 0, dp(4), 0)
            (listOf(base) + variants).forEach { entry ->
                addView(TextView(context).apply {
                    text = entry.text
                    textSize = 25f
                    gravity = Gravity.CENTER
                    setTextColor(ink)
                    contentDescription = entry.label
                    background = material.ripple(null)
                    setOnClickListener { select(entry) }
                }, LayoutParams(dp(38), LayoutParams.MATCH_PARENT))
            }
        }
        // Five variants give 6 × 38 dp + 8 dp, the extra 8 dp matching the 4 dp padding on each
        // side.
        val rowWidth = (variants.size + 1) * dp(38) + dp(8)
        val rowHeight = dp(46)
        val xy = IntArray(2)
        getLocationOnScreen(xy)
        // Centred on the anchor but kept within the panel's on-screen horizontal span. If the
        // panel is narrower than the row, the row is pinned to the panel's left edge.
        val x = (anchor.centerX() - rowWidth / 2f).toInt()
            .coerceIn(xy[0], (xy[0] + width - rowWidth).coerceAtLeast(xy[0]))
        // Not focusable, so the keyboard window keeps input focus. It appears 4 dp above the cell.
        tones = PopupWindow(row, rowWidth, rowHeight, false).apply {
            isTouchable = true
            isOutsideTouchable = true
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            elevation = dp(6).toFloat()
            showAtLocation(this@EmojiPanel, Gravity.TOP or Gravity.LEFT, x, (anchor.top - rowHeight - dp(4)).toInt())
        }
    }

    /**
     * Read-only hooks into the panel's state for callers in the same module.
     */
    internal fun locate(text: String) = sheet.locate(text)
    internal val isSearching get() = search
    internal val currentSectionTitle get() = sheet.sectionTitles.getOrNull(sheet.currentSection)

    private fun icon(resource: Int, tint: Int) = ImageView(context).apply {
        setImageResource(resource)
        imageTintList = ColorStateList.valueOf(tint)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /**
     * Strips the Button's minimum sizes, elevation and state animator so it fits the narrow bar
     * slot.
     */
    private fun button(value: String, action: () -> Unit) = Button(context).apply {
        text = value
        isAllCaps = false
        textSize = 15f
        setTextColor(ink)
        minimumWidth = 0
        minWidth = 0
        minimumHeight = 0
        minHeight = 0
        elevation = 0f
        stateListAnimator = null
        background = material.ripple(null)
        setPadding(dp(8), 0, dp(8), 0)
        setOnClickListener { action() }
    }

    /**
     * Rounds to the nearest pixel. At density 2.625, 8 dp gives 21.5 before truncation, so 21.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()

    companion object {
        private const val MAX_RECENT = 40
        private const val MAX_RESULTS = 120

        // Parsed once per process and shared by every panel.
        @Volatile private var loaded: EmojiCatalog? = null
        private val worker = java.util.concurrent.Executors.newSingleThreadExecutor()
        private val main = android.os.Handler(android.os.Looper.getMainLooper())

        // Must contain every key produced by sections().
        private val groupIcons = mapOf(
            "recent" to R.drawable.ic_emoji_recent,
            "people" to R.drawable.ic_emoji_people,
            "nature" to R.drawable.ic_emoji_nature,
            "food" to R.drawable.ic_emoji_food,
            "activity" to R.drawable.ic_emoji_activity,
            "travel" to R.drawable.ic_emoji_travel,
            "objects" to R.drawable.ic_emoji_objects,
            "symbols" to R.drawable.ic_emoji_symbols,
            "flags" to R.drawable.ic_emoji_flags,
            "other" to R.drawable.ic_emoji_other,
        )
    }
}
