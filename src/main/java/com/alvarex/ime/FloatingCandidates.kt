/*
 * Shows input candidates in a PopupWindow tied to the keyboard view. The popup holds an optional
 * preedit line, a horizontally scrolling strip of word cells, and a grid of the same candidates
 * below that opens by a fraction from 0 to 1. show() restyles and reuses cells only when the
 * candidate list or an appearance key changes, then rebuilds the grid and calls position().
 * position() sizes the popup from the keyboard's dock bounds when docked, or from a floating
 * placement above the anchor otherwise. Expand clicks, drags and the settle animator all go
 * through setFraction, and scroll listeners call onMore near the ends of the strip and grid.
 */
package com.alvarex.ime

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import com.alvarex.ime.KeyboardMaterial.Companion.CANDIDATE_FADE
import com.alvarex.ime.KeyboardMaterial.Companion.CANDIDATE_HEIGHT
import com.alvarex.ime.KeyboardMaterial.Companion.CANDIDATE_INSET
import com.alvarex.ime.KeyboardMaterial.Companion.CANDIDATE_PADDING
import com.alvarex.ime.KeyboardMaterial.Companion.CELL_PADDING
import com.alvarex.ime.KeyboardMaterial.Companion.EXPAND_DURATION
import com.alvarex.ime.KeyboardMaterial.Companion.FLOAT_ELEVATION
import com.alvarex.ime.KeyboardMaterial.Companion.GRID_COLUMNS
import com.alvarex.ime.KeyboardMaterial.Companion.GRID_GAP
import com.alvarex.ime.KeyboardMaterial.Companion.GRID_HEIGHT
import com.alvarex.ime.KeyboardMaterial.Companion.HIGHLIGHT_RADIUS
import com.alvarex.ime.KeyboardMaterial.Companion.LINE
import com.alvarex.ime.KeyboardMaterial.Companion.PANEL_RADIUS
import com.alvarex.ime.KeyboardMaterial.Companion.PREEDIT_HEIGHT
import com.alvarex.ime.KeyboardMaterial.Companion.PREEDIT_SIZE
import java.io.File

/** Floating candidate strip with per-word cells and an expandable vertical grid. */
class FloatingCandidates(
    private val context: Context,
    private val anchorView: () -> View?,
    private val prefs: KeyboardPreferences,
) {
    /**
     * Receives the candidate's index in the list last passed to show(), from both strip cells and
     * grid cells.
     */
    var onSelect: ((Int) -> Unit)? = null
    /**
     * Fires from scroll events near the end of the strip or grid, and when a fresh strip is too
     * short to scroll, but only while hasMore was true; successive scroll events can fire it
     * repeatedly.
     */
    var onMore: (() -> Unit)? = null

    private val preedit = TextView(context)
    private val row = LinearLayout(context)
    /**
     * Without fill-viewport, words keeps its natural width, which the onMore checks compare with
     * the strip's width.
     */
    private val strip = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        isFillViewport = false
    }
    private val stripFrame = FrameLayout(context)
    /**
     * End-edge gradient, shown only while the strip can scroll further right; it is decorative, so
     * accessibility skips it.
     */
    private val fade = View(context).apply {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    private val leadingFade = View(context).apply {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        visibility = View.GONE
    }
    private val divider = View(context)
    private val words = LinearLayout(context)
    private val expand = ImageButton(context).apply {
        setImageResource(R.drawable.ic_key_chevron)
        scaleType = ImageView.ScaleType.CENTER
        val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackgroundBorderless))
        val ripple = attrs.getDrawable(0)
        attrs.recycle()
        background = ripple
        contentDescription = "展开候选"
    }
    private val grid = GridLayout(context).apply { columnCount = GRID_COLUMNS }
    /**
     * Starts at height 0 (see init), so the grid stays hidden until fraction grows.
     */
    private val gridScroll = ScrollView(context).apply { addView(grid) }
    private val column = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(CANDIDATE_INSET), dp(CANDIDATE_PADDING), dp(CANDIDATE_INSET), dp(CANDIDATE_PADDING))
        clipToOutline = true
    }
    /**
     * Real size comes from position(); the window is not focusable and does not need the input
     * method.
     */
    private val popup = PopupWindow(column, 1, 1, false).also {
        it.isOutsideTouchable = false
        it.isClippingEnabled = true
        it.inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
        it.elevation = dp(FLOAT_ELEVATION).toFloat()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) it.setIsLaidOutInScreen(true)
    }

    /**
     * How open the grid is: 0 collapsed, 1 fully open at gridHeight().
     */
    private var fraction = 0f
    /**
     * Copy of the last shown list, compared with the next one to skip restyling.
     */
    private var entries: List<String> = emptyList()
    private var more = false
    private var docked = false
    /**
     * Last appearance key built in show(); a built key always contains separators, so the first
     * call never matches and always styles.
     */
    private var appearance = ""
    /**
     * "lastModified:length" of the custom font file, or empty when no custom font applies; a
     * change triggers a typeface reload.
     */
    private var fontVersion = ""
    private var candidateTypeface: Typeface = Typeface.DEFAULT

    init {
        preedit.textSize = PREEDIT_SIZE
        preedit.setPadding(dp(CELL_PADDING), 0, dp(CELL_PADDING), 0)
        column.addView(preedit, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(PREEDIT_HEIGHT)))

        strip.addView(words)
        stripFrame.addView(strip, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Symmetric fades: right when more items, left after scrolling back.
        stripFrame.addView(fade, FrameLayout.LayoutParams(dp(CANDIDATE_FADE), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.END))
        stripFrame.addView(leadingFade, FrameLayout.LayoutParams(dp(CANDIDATE_FADE), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START))
        // Weight 1 gives the strip all the width left after the divider and expand button.
        row.addView(stripFrame, LinearLayout.LayoutParams(0, dp(CANDIDATE_HEIGHT), 1f))
        row.addView(divider, LinearLayout.LayoutParams(dp(LINE), dp(28)).apply { gravity = Gravity.CENTER_VERTICAL })
        row.addView(expand, LinearLayout.LayoutParams(dp(CANDIDATE_HEIGHT), dp(CANDIDATE_HEIGHT)))
        column.addView(row)
        column.addView(gridScroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0))

        // onMore fires when the visible right edge comes within 120dp of the words' end. For
        // example, a 300px strip, an 800px row and scrollX 400 give 700 >= 680 (at density 1), so
        // it fires. The check is skipped while show() restores the old scroll position.
        strip.setOnScrollChangeListener { _, scrollX, _, _, _ ->
            updateFades()
            if (!scrollingProgrammatically && more && scrollX + strip.width >= words.width - dp(120)) onMore?.invoke()
        }
        // The same end check on the vertical grid, with a 100dp margin.
        gridScroll.setOnScrollChangeListener { _, _, scrollY, _, _ ->
            if (more && scrollY + gridScroll.height >= grid.height - dp(100)) onMore?.invoke()
        }
        // A tap opens the grid fully when it is less than half open; otherwise it closes it.
        expand.setOnClickListener { settle(if (fraction < .5f) 1f else 0f) }
        // Drag state shared across the touch events of one gesture.
        var startY = 0f
        var base = 0f
        var dragged = false
        val slop = ViewConfiguration.get(context).scaledTouchSlop
        // Consumes every event. A tap without movement becomes performClick, which reaches the
        // click listener above, while movement past the touch slop turns vertical distance into
        // fraction.
        expand.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                // Stops any running settle animation so the drag starts from the current fraction.
                MotionEvent.ACTION_DOWN -> { animator?.cancel(); startY = e.rawY; base = fraction; dragged = false; v.isPressed = true }
                MotionEvent.ACTION_MOVE -> {
                    val dy = e.rawY - startY
                    dragged = dragged || kotlin.math.abs(dy) > slop
                    // One full grid height of drag spans 0 to 1. For example, with gridHeight
                    // 400px, base 0 and dy 100, the fraction is 0.25. coerceAtLeast(1) keeps the
                    // divisor above zero.
                    if (dragged) setFraction((base + dy / gridHeight().coerceAtLeast(1)).coerceIn(0f, 1f))
                }
                // On release a drag snaps to the nearer end; a tap goes through performClick so
                // accessibility and the toggle both see it.
                MotionEvent.ACTION_UP -> { v.isPressed = false; if (dragged) settle(if (fraction >= .5f) 1f else 0f) else v.performClick() }
                // A cancelled gesture returns to the fraction it had at touch down.
                MotionEvent.ACTION_CANCEL -> { v.isPressed = false; settle(base) }
            }
            true
        }
    }

    fun show(preeditText: String, candidates: List<String>, hasMore: Boolean, appending: Boolean = false) {
        // Nothing to display, so the popup is hidden rather than shown empty.
        if (candidates.isEmpty() && preeditText.isEmpty()) {
            dismiss()
            return
        }
        // showAtLocation needs an attached anchor, so the call quietly does nothing until one
        // exists.
        val anchor = anchorView() ?: return
        if (!anchor.isAttachedToWindow) return

        val dark = prefs.isDark(context.resources)
        val palette = KeyboardMaterial(dark, context.resources.displayMetrics.density)
        val glass = prefs.glassKeyboard
        docked = (anchor as? KeyboardView)?.dockBounds() != null
        val bar = barColor(palette)

        preedit.setTextColor(palette.secondary)
        expand.setColorFilter(palette.text)
        expand.background = palette.ripple(null)
        divider.setBackgroundColor(palette.border)
        // bar and 0x00FFFFFF keeps the bar's RGB with zero alpha, so the fade runs from
        // transparent to the bar color and blends into the strip.
        fade.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(bar and 0x00FFFFFF, bar))
        leadingFade.background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(bar, bar and 0x00FFFFFF))
        preedit.text = preeditText
        preedit.visibility = if (preeditText.isEmpty()) View.GONE else View.VISIBLE

        refreshTypeface()
        val customInk = prefs.candidateColor
        val sameCandidates = entries == candidates
        // Joins every input that affects cell styling, so a theme, size, font, color, dock, width
        // or font-scale change forces a restyle even for identical candidates.
        val appearanceKey = buildString {
            append(dark).append(':').append(glass).append(':').append(docked).append(':')
            append(prefs.candidateSize).append(':')
            append(customInk).append(':').append(fontVersion).append(':')
            append(context.resources.displayMetrics.widthPixels).append(':')
            append(context.resources.configuration.fontScale).append(':')
            append(KeyboardThemeRenderer.fingerprint(context))
        }
        val sameAppearance = appearance == appearanceKey
        appearance = appearanceKey
        entries = candidates.toList()
        more = hasMore

        // Cells are reused: extra ones are trimmed from the end, missing ones are created, and
        // text is set only when it differs.
        if (!sameCandidates || !sameAppearance) {
            // Captured before the content changes so an appended or restyled list keeps its
            // reading position.
            val oldScroll = strip.scrollX
            while (words.childCount > candidates.size) words.removeViewAt(words.childCount - 1)
            candidates.forEachIndexed { index, text ->
                val word = words.getChildAt(index) as? TextView ?: cell().also { words.addView(it) }
                if (word.text.toString() != text) word.text = text
                styleCandidate(word, index, palette, glass, customInk)
                word.textSize = KeyboardThemeRenderer.candidateSize(context, prefs.candidateSize)
                // Rebound on every rebuild so each cell reports its current index.
                word.setOnClickListener { onSelect?.invoke(index) }
            }

            // The restore is posted to run after layout, because the new row width may not be
            // measured yet; the flag keeps the restore from firing onMore. A different,
            // non-appended list starts at the left edge.
            if (appending || sameCandidates) strip.post {
                scrollingProgrammatically = true
                strip.scrollTo(oldScroll, 0)
                scrollingProgrammatically = false
            } else strip.scrollTo(0, 0)
            rebuildGrid(palette, glass, customInk)
        }
        // Runs on every call, since preedit visibility and docking can change even when nothing is
        // restyled.
        position()
        // Posted so that the widths checked below are measured ones.
        strip.post {
            updateFades()
            // A short initial strip does not scroll, so request more candidates until it overflows.
            if (more && words.width < strip.width + dp(100)) onMore?.invoke()
        }
    }

    private var scrollingProgrammatically = false

    private fun updateFades() {
        // canScrollHorizontally(1) is true while content remains past the right edge, and -1
        // checks the left edge.
        fade.visibility = if (strip.canScrollHorizontally(1)) View.VISIBLE else View.GONE
        leadingFade.visibility = if (strip.canScrollHorizontally(-1)) View.VISIBLE else View.GONE
    }

    /**
     * When docked, uses the keyboard's expand height, but never less than one candidate row; it
     * falls back to GRID_HEIGHT when there is no KeyboardView or no such height.
     */
    private fun gridHeight(): Int = if (docked) (anchorView() as? KeyboardView)?.dockExpandHeight()?.coerceAtLeast(dp(CANDIDATE_HEIGHT)) ?: dp(GRID_HEIGHT) else dp(GRID_HEIGHT)

    // A candidate TextView with the borderless selectable background.
    private fun cell() = TextView(context).apply {
        // Starts from the current candidate typeface; styleCandidate then chooses the final face
        // for highlighted or plain cells.
        typeface = candidateTypeface
        textSize = KeyboardThemeRenderer.candidateSize(context, prefs.candidateSize)
        gravity = Gravity.CENTER
        setPadding(dp(CELL_PADDING), 0, dp(CELL_PADDING), 0)
        minHeight = dp(CANDIDATE_HEIGHT)
        isClickable = true
        val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackgroundBorderless))
        background = attrs.getDrawable(0)
        attrs.recycle()
    }

    // Docked strips use the keyboard board color; floating ones use the theme's float background.
    private fun barColor(palette: KeyboardMaterial): Int =
        if (docked) palette.board else KeyboardThemeRenderer.floatBackgroundColor(context, palette)

    /**
     * Only index 0 is highlighted; its highlight drawable is used only when the theme's candidate
     * appearance provides one.
     */
    private fun styleCandidate(cell: TextView, index: Int, palette: KeyboardMaterial, glass: Boolean, custom: Int) {
        val highlighted = index == 0
        val appearance = KeyboardThemeRenderer.candidates(context, palette, glass, barColor(palette), custom)
        val enhanced = highlighted && appearance.highlight != null
        cell.setTextColor(if (highlighted) appearance.selectedInk else appearance.unselectedInk)
        cell.typeface = KeyboardThemeRenderer.candidateTypeface(context, candidateTypeface, highlighted, appearance.boldSelected)
        cell.background = palette.ripple(if (enhanced) appearance.highlight else null, HIGHLIGHT_RADIUS)
        // Padding is set again after the background, because assigning a background drawable can
        // replace the view's padding.
        cell.setPadding(dp(CELL_PADDING), 0, dp(CELL_PADDING), 0)
    }

    // Adaptive collection: measure each candidate and give its cell the spans it needs, up to four across.
    private fun rebuildGrid(palette: KeyboardMaterial, glass: Boolean, custom: Int) {
        // The grid is cleared and refilled, so the scroll offset is saved first and restored after
        // layout.
        val scroll = gridScroll.scrollY  // keep the reading position across rebuilds
        grid.removeAllViews()
        // The grid background shows through the 1dp cell margins as divider lines.
        grid.setBackgroundColor(palette.border)
        // Usable width: the dock width minus 4dp when docked, otherwise the screen width minus
        // 16dp.
        val width = if (docked) {
            val dockBounds = (anchorView() as? KeyboardView)?.dockBounds()
            (dockBounds?.width() ?: context.resources.displayMetrics.widthPixels) - dp(4)
        } else context.resources.displayMetrics.widthPixels - dp(16)
        val columns = GRID_COLUMNS
        val columnWidth = width.toFloat() / columns
        var column = 0
        var gridRow = 0
        // Packs items row by row. Each item takes the span candidateSpan returns for its measured
        // text plus 24dp, and wraps to a new row when that span does not fit in the columns left.
        // For example, in a 4-column grid, an item of span 2 arriving at column 3 moves to column
        // 0 of the next row.
        entries.forEachIndexed { index, text ->
            val item = cell()
            item.text = text
            styleCandidate(item, index, palette, glass, custom)
            item.maxLines = 1
            item.ellipsize = TextUtils.TruncateAt.END
            // The first candidate gets the highlight layered over the cell fill.
            val itemBorder = if (index == 0)
                KeyboardThemeRenderer.candidates(item.context, palette, glass, barColor(palette), custom).highlight
            else null
            item.background = if (itemBorder != null)
                palette.ripple(LayerDrawable(arrayOf<Drawable>(
                    palette.shape(if (docked) palette.board else palette.surface, 0), itemBorder)), 0)
            else palette.ripple(palette.shape(if (docked) palette.board else palette.surface, 0), 0)
            item.setPadding(dp(CELL_PADDING), 0, dp(CELL_PADDING), 0)
            item.setOnClickListener { onSelect?.invoke(index) }
            val span = KeyboardMaterial.candidateSpan(
                item.paint.measureText(text) + dp(24), columnWidth, columns)
            if (column + span > columns) { column = 0; gridRow++ }
            // Edges come from integer proportions of the full width, so rounding spreads evenly
            // and rows line up. For example, with width 1000, 4 columns, column 1 and span 2, left
            // is 250 and right is 750, giving a cell 500px wide minus the gap.
            val left = (width * column) / columns
            val right = (width * (column + span)) / columns
            grid.addView(item, GridLayout.LayoutParams(GridLayout.spec(gridRow), GridLayout.spec(column, span)).apply {
                this.width = right - left - dp(GRID_GAP)
                height = dp(CANDIDATE_HEIGHT)
                // Top and end margins leave the grid's border-colored background visible as
                // divider lines.
                setMargins(0, dp(GRID_GAP), dp(GRID_GAP), 0)
            })
            column += span
        }
        gridScroll.post { gridScroll.scrollTo(0, scroll) }
    }

    /**
     * The grid's height scales with fraction, its alpha fades with it, and the chevron and label
     * flip at the halfway point.
     */
    private fun setFraction(value: Float) {
        fraction = value
        gridScroll.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            (gridHeight() * fraction).toInt())
        gridScroll.alpha = fraction
        expand.rotation = if (fraction >= .5f) 180f else 0f
        expand.contentDescription = if (fraction >= .5f) "收起候选" else "展开候选"
        // position() would open a hidden popup, so it runs only while the popup is already
        // showing.
        if (popup.isShowing) position()
    }

    private var animator: ValueAnimator? = null
    /**
     * Animates from the current fraction to target; when system animations are off it jumps
     * straight there.
     */
    private fun settle(target: Float) {
        animator?.cancel()
        if (!ValueAnimator.areAnimatorsEnabled()) { setFraction(target); return }
        animator = ValueAnimator.ofFloat(fraction, target).apply {
            duration = EXPAND_DURATION
            interpolator = PathInterpolator(.2f, .75f, .25f, 1f)
            addUpdateListener { setFraction(it.animatedValue as Float) }
            start()
        }
    }

    private fun position() {
        val anchor = anchorView() ?: return
        val metrics = context.resources.displayMetrics
        val bounds = (anchor as? KeyboardView)?.dockBounds()
        // Docking is re-read here because position() also runs from setFraction, outside show().
        docked = bounds != null
        val previewHeight = if (preedit.visibility == View.GONE) 0 else dp(PREEDIT_HEIGHT)
        // Docked: the dock bounds extend up by the preedit height and down by the opened part of
        // the grid.
        val rect = if (bounds != null) {
            // Docked: extend the dock bounds upward for the preedit and downward for the expanded grid.
            Rect(bounds.left, bounds.top - previewHeight, bounds.right,
                bounds.bottom + (gridHeight() * fraction).toInt())
        } else {
            // Anchor's top on screen; a value of 0 or less is treated as the anchor sitting at the
            // bottom of the screen.
            val topEdge = IntArray(2).also(anchor::getLocationOnScreen)[1]
                .let { if (it <= 0) metrics.heightPixels - anchor.height else it }
            // The collapsed floating height is one strip row, vertical padding on both sides and
            // the preedit line; the grid adds dp(GRID_HEIGHT) scaled by fraction.
            val baseHeight = dp(CANDIDATE_HEIGHT) +
                KeyboardThemeRenderer.floatPaddingVertical(context, dp(CANDIDATE_PADDING)) * 2 + previewHeight
            val preferred = baseHeight + (dp(GRID_HEIGHT) * fraction).toInt()
            val placement = CandidatePlacement.place(metrics.widthPixels, metrics.heightPixels, topEdge,
                metrics.widthPixels, preferred, dp(4))
            KeyboardThemeRenderer.floatBounds(context, Rect(
                placement.x, placement.y, placement.x + placement.width,
                placement.y + placement.height), topEdge, metrics.widthPixels, dp(4))
        }
        val glass = prefs.glassKeyboard
        val dark = prefs.isDark(context.resources)
        // Repaint the panel only when its appearance changes.
        val appearance = Triple(dark, glass,
            if (docked) -1 else KeyboardThemeRenderer.fingerprint(context).hashCode())
        if (appearance != panelAppearance) {
            val palette = KeyboardMaterial(dark, metrics.density)
            if (docked) {
                // Continuation of the keyboard: no float card, no shadow, no right inset.
                column.background = palette.keyboardBackground(glass)
                // Only a left inset is kept, so the strip lines up with the keyboard and the
                // expand button reaches the right edge.
                column.setPadding(dp(CANDIDATE_INSET), 0, 0, 0)
                popup.elevation = 0f
            } else {
                column.background = KeyboardThemeRenderer.floatPanel(context, palette, glass,
                    palette.panel(glass, PANEL_RADIUS))
                val verticalPadding = KeyboardThemeRenderer.floatPaddingVertical(context, dp(CANDIDATE_PADDING))
                column.setPadding(dp(CANDIDATE_INSET), verticalPadding, dp(CANDIDATE_INSET), verticalPadding)
                popup.elevation = KeyboardThemeRenderer.floatElevation(context, dp(FLOAT_ELEVATION).toFloat())
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    column.outlineAmbientShadowColor = palette.floatingShadow
                    column.outlineSpotShadowColor = palette.floatingShadow
                }
            }
            panelAppearance = appearance
        }
        // A showing popup is moved and resized in place; otherwise it is sized and then opened at
        // the rectangle's top-left.
        if (popup.isShowing) popup.update(rect.left, rect.top, rect.width(), rect.height())
        else {
            popup.width = rect.width()
            popup.height = rect.height()
            popup.showAtLocation(anchor, Gravity.TOP or Gravity.LEFT, rect.left, rect.top)
        }
    }
    /**
     * Null until the first position() call, so the panel is always painted once.
     */
    private var panelAppearance: Triple<Boolean, Boolean, Int>? = null

    /**
     * Resets to collapsed so the next show starts closed. entries and appearance are kept, so
     * showing the same list again skips restyling.
     */
    fun dismiss() {
        animator?.cancel()
        popup.dismiss()
        fraction = 0f
        expand.rotation = 0f; expand.contentDescription = "展开候选"
        gridScroll.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0)
    }
    /**
     * Truncates toward zero; for example, 1dp at density 2.75 gives 2px.
     */
    private fun dp(v: Int) = (v * context.resources.displayMetrics.density).toInt()

    /**
     * The version string changes whenever the file's modification time or size changes, or the
     * preference turns off. A file that fails to load falls back to the default typeface.
     */
    private fun refreshTypeface() {
        val file = File(context.filesDir, "candidate.font")
        val version = if (prefs.customCandidateFont && file.isFile) "${file.lastModified()}:${file.length()}" else ""
        if (version == fontVersion) return
        fontVersion = version
        candidateTypeface = if (version.isEmpty()) Typeface.DEFAULT else
            runCatching { Typeface.createFromFile(file) }.getOrDefault(Typeface.DEFAULT)
    }
}
