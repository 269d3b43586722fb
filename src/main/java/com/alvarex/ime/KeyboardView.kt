/*
 * Builds and runs the whole soft keyboard surface as one vertical LinearLayout. Its children are
 * torn down and recreated by rebuild from the `page` string and the public flags, giving a content
 * panel, emoji, symbol or quick panels, a handwriting canvas, or rows of keys that layoutRows and
 * expand derive and makeKey turns into buttons. Keys never edit text themselves; their touch
 * listeners report through onAction, onText, onCursor, onGlide, onHandwriting and onFeedback.
 * onMeasure sets the exact height from a base key height times the height scale, and the padding
 * follows the navigation bar insets. Popups and delayed holds live in fields and on one
 * main-looper handler, and closePopups clears them together, so any change to page or flags needs
 * a rebuild before the views show it.
 */
package com.alvarex.ime

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import com.alvarex.ime.KeyboardMaterial.Companion.ACCENT_TEXT_DARK
import com.alvarex.ime.KeyboardMaterial.Companion.BOARD_PADDING
import com.alvarex.ime.KeyboardMaterial.Companion.BUBBLE_ELEVATION
import com.alvarex.ime.KeyboardMaterial.Companion.BUBBLE_HEIGHT
import com.alvarex.ime.KeyboardMaterial.Companion.BUBBLE_SIZE
import com.alvarex.ime.KeyboardMaterial.Companion.BUBBLE_WIDEN
import com.alvarex.ime.KeyboardMaterial.Companion.CANDIDATE_HEIGHT
import com.alvarex.ime.KeyboardMaterial.Companion.CLOSE_SIZE
import com.alvarex.ime.KeyboardMaterial.Companion.EMOJI_QUICK_CELL
import com.alvarex.ime.KeyboardMaterial.Companion.EMOJI_SIZE
import com.alvarex.ime.KeyboardMaterial.Companion.FUNCTION_SIZE
import com.alvarex.ime.KeyboardMaterial.Companion.HINT_SIZE
import com.alvarex.ime.KeyboardMaterial.Companion.ICON_SIZE
import com.alvarex.ime.KeyboardMaterial.Companion.KEY_GAP
import com.alvarex.ime.KeyboardMaterial.Companion.LABEL_SIZE
import com.alvarex.ime.KeyboardMaterial.Companion.LETTER_SIZE
import com.alvarex.ime.KeyboardMaterial.Companion.MENU_CARD_RADIUS
import com.alvarex.ime.KeyboardMaterial.Companion.MENU_ELEVATION
import com.alvarex.ime.KeyboardMaterial.Companion.MENU_ICON
import com.alvarex.ime.KeyboardMaterial.Companion.MENU_MAX_HEIGHT
import com.alvarex.ime.KeyboardMaterial.Companion.MENU_ROW
import com.alvarex.ime.KeyboardMaterial.Companion.MENU_SEPARATOR_INSET
import com.alvarex.ime.KeyboardMaterial.Companion.MENU_TEXT_SIZE
import com.alvarex.ime.KeyboardMaterial.Companion.MENU_TITLE_INSET
import com.alvarex.ime.KeyboardMaterial.Companion.MENU_TITLE_SIZE
import com.alvarex.ime.KeyboardMaterial.Companion.NAVIGATION_SAFE
import com.alvarex.ime.KeyboardMaterial.Companion.NINE_POPUP_ELEVATION
import com.alvarex.ime.KeyboardMaterial.Companion.NINE_POPUP_HEIGHT
import com.alvarex.ime.KeyboardMaterial.Companion.NINE_POPUP_OFFSET
import com.alvarex.ime.KeyboardMaterial.Companion.NINE_SIZE
import com.alvarex.ime.KeyboardMaterial.Companion.RESIZE_HEIGHT
import com.alvarex.ime.KeyboardMaterial.Companion.ROW_GAP
import com.alvarex.ime.KeyboardMaterial.Companion.SIDE
import com.alvarex.ime.KeyboardMaterial.Companion.SPACE_HINT_BOTTOM
import com.alvarex.ime.KeyboardMaterial.Companion.SPACE_HINT_RIGHT
import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

/**
 * The host sets the public flags and callbacks, then calls rebuild or resetPage. The prefs store
 * is a SharedPreferences that is watched for theme changes while the view is attached.
 */
class KeyboardView(context: Context, private val prefs: KeyboardPreferences) : LinearLayout(context) {
    /**
     * Holds a cached material, replaced whenever its dark flag no longer matches the current one.
     */
    private var material: KeyboardMaterial? = null
    /**
     * Each access compares the cached material's dark flag with the live preference and builds a
     * fresh KeyboardMaterial when they differ. A light/dark switch therefore takes effect on the
     * next lookup without explicit invalidation.
     */
    private val palette: KeyboardMaterial get() = material?.takeIf { it.dark == dark } ?: KeyboardMaterial(dark, resources.displayMetrics.density).also { material = it }

    /**
     * Read while keys are built, so changing uppercase or capsLocked only changes labels and the
     * shift icon after a rebuild, or through showHeldCase.
     */
    var uppercase = false
    var capsLocked = false
    /**
     * chinese selects the token grid, hints and the space mark. secure hides shortcuts and custom
     * layouts and forces the English grid.
     */
    var chinese = true; var secure = false
    /**
     * numericEditor swaps every face for the fixed digit keypad and disables panels, chords and
     * one-handed insets. reserveDock gates the empty candidate row.
     */
    var shortcutsAllowed = true; var reserveDock = true; var numericEditor = false
    var recordEmojiHistory = true
    /**
     * A non-empty label turns ENTER into an action key with the actionKey background and white
     * text.
     */
    var enterLabel: String = ""
    /**
     * When set, layoutRows uses this keyboard id and page instead of the live typing mode, and no
     * keys are hidden, so an editor preview shows the full arrangement.
     */
    var editTarget: Pair<String, String>? = null
    /**
     * Names the current face. Values tested elsewhere include "letters", "numbers", "symbols",
     * "symbolPanel", "quick" and "content".
     */
    private var page = "letters"
    /**
     * One main-looper handler for all delayed holds, repeats and preview dismissals. closePopups
     * removes every callback and message on it at once.
     */
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * Side and bottom navigation insets in pixels; the top is always 0. applyKeyboardPadding and
     * onMeasure add these insets to the side padding.
     */
    private var navigation = Rect()
    /**
     * Compared in setCompositionActive, so the space key is redrawn only when the composition
     * state actually flips.
     */
    private var composing = false
    /**
     * Set just before a rebuild that returns from a panel, and consumed by rebuild to stagger the
     * new key rows in.
     */
    private var returning = false
    /**
     * Set by dispatch when it switches between letters, numbers and symbols. rebuild clears it
     * after fading in the new rows.
     */
    private var pageChanged = false
    /**
     * Written by layoutRows before any key of that build is made. makeKey reads it to style
     * NINE_PUNCTUATION as function keys, so the order of these two calls matters.
     */
    private var nineBuild = false
    /**
     * Screen point of the key that opened something. reveal and showChoices use it as the pivot
     * their popups grow from.
     */
    private var origin: PointF? = null

    val isContentPanelOpen: Boolean get() = page == "content"
    /**
     * The page to go back to when the content panel closes.
     */
    private var previousPage = "letters"
    /**
     * Chord state shared by bindChordKey, which sets the held flags, and dispatch, which marks
     * chordUsed when a letter is typed during the hold.
     */
    private var shiftHeld = false
    private var numberHeld = false
    private var chordUsed = false
    /**
     * The pending runnable that hides the preview bubble after bubbleDuration, kept so it can be
     * removed early.
     */
    private var dismissPreview: Runnable? = null
    private var preview: PopupWindow? = null
    private var menuPopup: PopupWindow? = null
    private var ninePopup: PopupWindow? = null
    /**
     * Supplier of cards for the quick menu. When it is null, addQuickMenu falls back to the
     * letters page.
     */
    private var quickCards: (() -> List<QuickCard>)? = null
    /**
     * The current build's space button, kept so setCompositionActive can relabel it without a
     * rebuild.
     */
    private var spaceKey: Button? = null
    /**
     * While true, rebuild adds the drag handle above the keys and the candidate dock row is left
     * out.
     */
    private var resizeMode = false
    /**
     * The empty view that reserves space for the candidate dock. It is null when no dock row was
     * built.
     */
    private var dockSlot: View? = null
    /**
     * The search flags switch the emoji or symbol page from four rows to six in onMeasure.
     */
    private var emojiSearching = false
    private var symbolSearching = false
    private var resizeHandle: View? = null
    /**
     * Kept across rebuilds. The same canvas is re-added, not recreated, each time handwriting
     * shows.
     */
    private var handwriting: HandwritingCanvas? = null
    /**
     * The panel that reveal last animated in; collapseThen animates it out.
     */
    private var currentPanel: View? = null
    /**
     * The page that has already been revealed, so later rebuilds of the same page skip the
     * grow-in. Building key rows resets it to null.
     */
    private var revealedPage: String? = null
    private var contentOptions: ((ContentTab) -> List<MenuChoice>)? = null
    /**
     * A temporary height scale during a drag. onMeasure prefers it over prefs.heightScale until
     * the drag commits or cancels.
     */
    private var resizePreview: Float? = null

    /** Handwriting shows on the Chinese letters page in handwriting mode. */
    val handwritingVisible: Boolean
        get() = chinese && !secure && !numericEditor && prefs.mode == "handwriting" && page == "letters"

    /** Whether a row is reserved for the candidate dock. */
    private val docked: Boolean
        get() = reserveDock && prefs.candidateDocked &&
            !secure && !numericEditor && !isContentPanelOpen && (page != "" || numericEditor || secure) &&
            !resizeMode && !panelPageOpen

    /**
     * True on the symbol panel, or on the quick menu outside secure editors, and never in a
     * numeric editor. `&&` binds tighter than `||` here.
     */
    private val panelPageOpen: Boolean
        get() = !numericEditor && (page == "symbolPanel" || page == "quick" && !secure)

    /**
     * Remembered across openings, so the panel reopens on the last selected tab unless
     * showContentPanel passes another one.
     */
    private var contentTab = ContentTab.Clipboard

    /**
     * Pairs of letter button and label, filled while key rows are built. showHeldCase uses them to
     * relabel letters while shift is held.
     */
    private val letterKeys = ArrayList<Pair<Button, String>>()
    /**
     * An insertion-ordered map, so sampleGlide tests keys in layout order and takes the first one
     * hit.
     */
    private val glideKeys = LinkedHashMap<View, Char>()
    private var quickEmoji: PopupWindow? = null
    /**
     * The quick emoji row's left edge in screen pixels. quickEmojiHover computes the cell index
     * from it.
     */
    private var quickEmojiLeft = 0
    /**
     * The emoji under the finger while dragging across the quick row, committed on release.
     */
    private var quickEmojiChosen: String? = null
    /**
     * The delete repeater while DEL is held, removed on release or cancel.
     */
    private var repeating: Runnable? = null
    /**
     * Action names sent here include DEL, ENTER, MENU, VOICE, CLIPBOARD, PHRASES, CLEAR_INPUT,
     * NEWLINE, LANGUAGES, SPACE_SHORTCUTS, HANDWRITING_EXIT and REFRESH_CANDIDATES.
     */
    var onAction: ((String) -> Unit)? = null
    /**
     * Receives typed text plus a flag. dispatch sets the flag off a letter page, in secure
     * editors, in uppercase, or for single non-letter symbols; panels and gestures pass true.
     */
    var onText: ((String, Boolean) -> Unit)? = null
    var onFeedback: (() -> Unit)? = null
    /**
     * Receives signed cursor steps from space slides, key cursor swipes and the cursor key.
     */
    var onCursor: ((Int) -> Unit)? = null
    var onGlide: ((String) -> Unit)? = null
    var onHandwriting: ((List<FloatArray>) -> Unit)? = null

    /**
     * Re-read from preferences on every access, so palette notices a light/dark change right away.
     */
    private val dark: Boolean get() = prefs.isDark(resources)

    private val keyTextColor: Int get() = palette.text

    /**
     * Runs the first rebuild in the constructor, so a full face exists before the view is
     * attached.
     */
    init {
        orientation = VERTICAL
        // Keeps the keyboard itself out of focus, so taps do not move focus from the editor's
        // point of view.
        isFocusable = false
        // The listener records the navigation insets and returns them unconsumed, so child views
        // still receive them.
        setOnApplyWindowInsetsListener { _, insets ->
            updateNavigationInsets(insets)
            insets
        }
        rebuild()
    }

    /**
     * Reacts only to the "themeRevision" key. The rebuild is posted rather than run inside the
     * preference callback.
     */
    private val themeListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key == "themeRevision") {
            handler.post { rebuild() }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with the unregister in onDetachedFromWindow, so the listener is only active while
        // attached.
        prefs.store.registerOnSharedPreferenceChangeListener(themeListener)
        // Reads the current insets directly, since the insets listener may not run until after
        // attachment.
        updateNavigationInsets(rootWindowInsets)
        requestApplyInsets()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A width change can move the window horizontally. The inset update is posted so it runs
        // after layout, when getLocationOnScreen reflects the new position.
        if (w != oldw && isAttachedToWindow) post { updateNavigationInsets(rootWindowInsets) }
    }

    /**
     * Computes the insets to pad for. On API 30 and later, each side takes the larger of the
     * window-metrics inset and the live inset, ignoring visibility, so a hidden bar still reserves
     * room. The gap between this view and the display edge is then subtracted. Example: display
     * 0..2400, view at x 0 and 2232 wide gives a right gap of 168, so a 168px right bar reserves
     * 0. Older releases use stable insets instead.
     */
    private fun updateNavigationInsets(insets: WindowInsets?) {
        // Bottom insets are never reduced by the view's position, only left and right ones.
        val next = if (Build.VERSION.SDK_INT >= 30) {
            val mask = WindowInsets.Type.navigationBars()
            val windowManager = context.getSystemService(WindowManager::class.java)
            val base = windowManager.currentWindowMetrics.windowInsets.getInsetsIgnoringVisibility(mask)
            val live = (insets ?: rootWindowInsets)?.getInsetsIgnoringVisibility(mask)
            val displayBounds = windowManager.maximumWindowMetrics.bounds
            val location = IntArray(2).also { getLocationOnScreen(it) }
            // The part of the navigation bar that lies beside this window is not reserved again.
            val left = if (width > 0) maxOf(location[0] - displayBounds.left, 0) else 0
            // With width 0 before layout, both gaps are 0 and the full side insets are kept.
            val right = if (width > 0) maxOf(displayBounds.right - location[0] - width, 0) else 0
            Rect(
                maxOf(maxOf(base.left, live?.left ?: 0) - left, 0), 0,
                maxOf(maxOf(base.right, live?.right ?: 0) - right, 0),
                maxOf(base.bottom, live?.bottom ?: 0))
        } else {
            // Prefers the attached root insets over the passed ones on older releases.
            val source = rootWindowInsets ?: insets
            Rect(
                source?.stableInsetLeft ?: 0, 0,
                source?.stableInsetRight ?: 0,
                source?.stableInsetBottom ?: 0)
        }
        // Padding is only reapplied on a real change, since setPadding triggers another layout
        // pass.
        if (next != navigation) {
            navigation = next
            applyKeyboardPadding()
        }
    }

    /**
     * Top and bottom padding are BOARD_PADDING, and the sides add SIDE to the navigation insets.
     * onMeasure may later widen a side again for one-handed mode.
     */
    private fun applyKeyboardPadding() {
        // Keep at least 36dp above a bottom navigation bar.
        val bottom = if (navigation.bottom > 0) maxOf(navigation.bottom, NAVIGATION_SAFE.dp) else 0
        setPadding(SIDE.dp + navigation.left, BOARD_PADDING.dp,
            SIDE.dp + navigation.right, BOARD_PADDING.dp + bottom)
    }

    /**
     * Fixes the total height, so weighted rows share an exact space. The base key height is 52dp
     * on screens at least 600dp wide, 36dp in landscape and 44dp otherwise, scaled by the preview
     * or saved scale. Example: portrait phone, scale 1.1, density 2.75 gives round(44 × 1.1 ×
     * 2.75) = 133px per row.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val cfg = resources.configuration
        val baseDp = when {
            cfg.smallestScreenWidthDp >= 600 -> 52f
            cfg.orientation == Configuration.ORIENTATION_LANDSCAPE -> 36f
            else -> 44f
        }
        val keyHeight = round(baseDp * (resizePreview ?: prefs.heightScale) * resources.displayMetrics.density).toInt()
        val resizeExtra = if (resizeHandle == null) 0 else RESIZE_HEIGHT.dp
        // Panels use a fixed count; six rows while a search field is open. Otherwise the count is
        // the number of children less the resize handle and dock row, which are sized separately.
        val rowCount = when {
            page == "" && !secure && !numericEditor -> if (emojiSearching) 6 else 4
            page == "symbolPanel" && !numericEditor -> if (symbolSearching) 6 else 4
            page == "quick" && !secure && !numericEditor || handwritingVisible || isContentPanelOpen -> 4
            else -> childCount - (if (resizeHandle == null) 0 else 1) - if (dockSlot == null) 0 else 1
        }
        // Gaps fall between rows, so there is one fewer than rows. The resize handle adds one more
        // gap below itself.
        val contentRows = if (resizeHandle == null) rowCount - 1 else rowCount
        // Panel pages reserve the candidate strip whenever candidateDocked is on, even without a
        // dock slot view.
        val panelCandidates = page == "" && !secure && !numericEditor ||
            isContentPanelOpen && !secure && !numericEditor || panelPageOpen
        val totalHeight = keyHeight * rowCount + resizeExtra +
            (if (dockSlot != null || panelCandidates && prefs.candidateDocked) CANDIDATE_HEIGHT.dp else 0) +
            KeyboardThemeRenderer.rowGap(context, ROW_GAP.dp) * maxOf(contentRows, 0) +
            paddingTop + paddingBottom
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // One-handed mode leaves secure and numeric editors at full width.
        val handInset = if (secure || numericEditor || prefs.handLayout == 0) 0
            else (width * 0.18f).toInt()
        val startPad = SIDE.dp + navigation.left + if (prefs.handLayout == 2) handInset else 0
        val endPad = SIDE.dp + navigation.right + if (prefs.handLayout == 1) handInset else 0
        // Only resets padding when it differs, which keeps measure from requesting layout on every
        // pass.
        if (startPad != paddingLeft || endPad != paddingRight) {
            setPadding(startPad, paddingTop, endPad, paddingBottom)
        }
        super.onMeasure(widthMeasureSpec,
            MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY))
    }

    /**
     * Changes only the space key's label and drawing; no rebuild is needed.
     */
    fun setCompositionActive(active: Boolean) {
        if (composing == active) return
        composing = active
        spaceKey?.apply { text = spaceLabel(); invalidate() }
    }

    private fun spaceLabel(): String = if (chinese && composing) "" else ""

    /** Screen bounds of the candidate reservation. */
    fun dockBounds(): Rect? {
        val slot = dockSlot ?: return null
        // A zero width means the slot is not measured yet, so no bounds are reported.
        if (!slot.isAttachedToWindow || slot.width == 0) return null
        val loc = IntArray(2).also(slot::getLocationOnScreen)
        return Rect(loc[0], loc[1], loc[0] + slot.width, loc[1] + slot.height)
    }

    /** Space between the bottom of the dock slot and the bottom of the key area. */
    fun dockExpandHeight(): Int =
        dockSlot?.let { maxOf(height - paddingBottom - it.bottom, 0) } ?: 0

    /**
     * An immediate reset with no collapse animation. Unlike returnToKeyboard, it also leaves
     * resize mode.
     */
    fun resetPage() {
        page = "letters"
        contentOptions = null
        quickCards = null
        resizeMode = false
        resizePreview = null
        currentPanel = null
        rebuild()
    }

    /**
     * Animates the current panel away, then rebuilds the letters page with the returning stagger
     * and asks the host to refresh candidates. Resize mode is kept.
     */
    private fun returnToKeyboard() {
        collapseThen {
            page = "letters"
            contentOptions = null
            quickCards = null
            resizePreview = null
            returning = true
            rebuild()
            onAction?.invoke("REFRESH_CANDIDATES")
        }
    }

    /**
     * Opens the clipboard or phrases panel with a supplier of choices per tab.
     */
    internal fun showContentPanel(tab: ContentTab, options: (ContentTab) -> List<MenuChoice>) {
        closePopups()
        // The return page is saved only when the panel is not already open, so switching tabs does
        // not make the panel return to itself.
        if (!isContentPanelOpen) previousPage = page
        contentOptions = options
        contentTab = tab
        page = "content"
        rebuild()
    }

    /**
     * Returns to the saved page, but never back into the content panel or the quick menu; those
     * fall back to letters.
     */
    private fun closeContentPanel() = collapseThen {
        page = previousPage.takeIf { it != "content" && it != "quick" } ?: "letters"
        contentOptions = null
        returning = true
        rebuild()
        onAction?.invoke("REFRESH_CANDIDATES")
    }

    /**
     * Keeps any origin already set by the opening key; otherwise the menu grows from the space
     * key's centre.
     */
    internal fun showQuickMenu(cards: () -> List<QuickCard>) {
        closePopups(); if (origin == null) origin = spaceKey?.let { centerOf(it) }; quickCards = cards; page = "quick"; rebuild()
    }

    /**
     * With a from view, the panel grows from that key; without one, the previous origin is reused.
     */
    fun openSymbolPanel(from: View? = null) {
        closePopups(); from?.let { origin = centerOf(it) }; page = "symbolPanel"; rebuild()
    }

    /** A view's centre in screen coordinates — the anchor for everything it spawns. */
    private fun centerOf(view: View): PointF {
        // Uses the on-screen position, so the result is only meaningful once the view is laid out.
        val loc = IntArray(2).also(view::getLocationOnScreen)
        return PointF(loc[0] + view.width / 2f, loc[1] + view.height / 2f)
    }

    /** Grow the new panel in from its origin, once per page. */
    private fun reveal(panel: View) {
        currentPanel = panel
        if (revealedPage == page || Motion.reduced(this)) { revealedPage = page; return }
        revealedPage = page
        val anchor = origin
        panel.alpha = 0f
        // Posted, so the panel's size and screen position are known when the pivot is computed.
        panel.post {
            val loc = IntArray(2).also(panel::getLocationOnScreen)
            // The pivot is the origin relative to the panel, or its bottom centre without one,
            // clamped inside the panel. Example: panel at x 0 and 1000 wide with origin x 1200
            // gives pivotX 1000.
            panel.pivotX = (anchor?.x ?: (loc[0] + panel.width / 2f)) - loc[0]
            panel.pivotY = (anchor?.y ?: (loc[1] + panel.height.toFloat())) - loc[1]
            panel.pivotX = panel.pivotX.coerceIn(0f, panel.width.toFloat())
            panel.pivotY = panel.pivotY.coerceIn(0f, panel.height.toFloat())
            // The panel starts at 86% scale, 6dp low and transparent, and springs to full size,
            // position and opacity.
            panel.scaleX = 0.86f; panel.scaleY = 0.86f; panel.translationY = 6.dp.toFloat()
            Motion.spring(panel, Motion.Prop.SCALE, 1f, Motion.Tier.SPATIAL)
            Motion.spring(panel, Motion.Prop.Y, 0f, Motion.Tier.SPATIAL)
            Motion.spring(panel, Motion.Prop.ALPHA, 1f, Motion.Tier.DAILY)
        }
    }

    /** Run [then] after the current panel disappears, or immediately when motion is off. */
    private fun collapseThen(then: () -> Unit) {
        val panel = currentPanel; currentPanel = null
        // Runs the follow-up at once when there is nothing attached to animate or motion is
        // reduced.
        if (panel == null || !panel.isAttachedToWindow || Motion.reduced(this)) { then(); return }
        panel.animate().cancel()
        // Shrinks to 90% and fades over 130ms. The follow-up runs only if this view is still
        // attached when the animation ends.
        panel.animate().scaleX(0.9f).scaleY(0.9f).alpha(0f).translationY(6.dp.toFloat())
            .setDuration(130).setInterpolator(AccelerateInterpolator(1.4f))
            .withEndAction { if (isAttachedToWindow) then() }.start()
    }

    /**
     * Toggles the handle and drops any uncommitted drag preview.
     */
    fun toggleResize() {
        resizeMode = !resizeMode
        resizePreview = null
        rebuild()
    }

    /**
     * Builds the handle row: minus and plus buttons step the scale by 0.05 within 0.85 to 1.25,
     * the label is a drag area, and the last button leaves resize mode.
     */
    private fun addResizeHandle() {
        val bar = LinearLayout(context)
        val label = TextView(context).apply {
            text = "上下拖动调整高度"
            gravity = Gravity.CENTER
            setTextColor(keyTextColor)
        }
        // Drag start values, captured per handle and reset on each ACTION_DOWN.
        var startRawY = 0f
        var startScale = 1f
        fun drag(event: MotionEvent): Boolean = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startRawY = event.rawY
                startScale = prefs.heightScale
                true
            }

            MotionEvent.ACTION_MOVE -> {
                // Upward drag raises the scale, with 176dp of travel equal to a change of 1.0.
                // Example: start 1.0 and drag up 88dp gives 1.5, clamped to 1.25.
                resizePreview = (startScale + (startRawY - event.rawY) / 176.dp).coerceIn(0.85f, 1.25f)
                requestLayout()
                true
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only a real release saves the preview; a cancel discards it, and both clear it
                // and remeasure.
                if (event.actionMasked == MotionEvent.ACTION_UP) resizePreview?.let { prefs.heightScale = it }
                resizePreview = null
                requestLayout()
                true
            }

            else -> true
        }
        label.setOnTouchListener { _, event -> drag(event) }
        // Small helper for the handle's buttons, with no minimums or padding so they fit the bar
        // height.
        fun keyButton(text: String, action: Button.() -> Unit) = Button(context).apply {
            this.text = text; textSize = 15f; setTextColor(keyTextColor); stateListAnimator = null
            background = palette.key(prefs.glassKeyboard, true)
            setPadding(0, 0, 0, 0); minHeight = 0; minimumHeight = 0; setOnClickListener { action(this) }
        }
        bar.addView(keyButton("") { prefs.heightScale = (prefs.heightScale - 0.05f).coerceIn(0.85f, 1.25f); requestLayout() }, LinearLayout.LayoutParams(44.dp, -1))
        bar.addView(label, LinearLayout.LayoutParams(0, -1, 1f))
        bar.addView(keyButton("") { prefs.heightScale = (prefs.heightScale + 0.05f).coerceIn(0.85f, 1.25f); requestLayout() }, LinearLayout.LayoutParams(44.dp, -1))
        bar.addView(keyButton("") { toggleResize() }, LinearLayout.LayoutParams(54.dp, -1))
        resizeHandle = bar
        // Added as the first child, before the dock row, which is why onMeasure subtracts it from
        // the row count.
        addView(bar, LayoutParams(-1, RESIZE_HEIGHT.dp))
    }

    fun fadeHandwriting() {
        // Fades ink only when the handwritingFade preference is on.
        if (prefs.handwritingFade) handwriting?.fadeInk()
    }

    fun clearHandwriting() {
        handwriting?.clear()
    }

    fun setHandwritingMessage(message: String) {
        handwriting?.setMessage(message)
    }

    /**
     * Starts every build from nothing: children, per-build references, glide keys, padding and the
     * preview are reset. It then takes the first matching branch: content panel, handwriting,
     * emoji, symbol panel, quick menu, or key rows. Only the key-row branch runs the fade and
     * stagger animations.
     */
    fun rebuild() {
        removeAllViews(); spaceKey = null; resizeHandle = null; dockSlot = null; emojiSearching = false; glideKeys.clear(); applyKeyboardPadding(); hidePreview()
        // The board background is reapplied on each build, so theme changes show after a rebuild.
        background = KeyboardThemeRenderer.board(context, palette.keyboardBackground(prefs.glassKeyboard))
        // The content panel returns before the handle and dock are added, so it fills the whole
        // board.
        if (isContentPanelOpen && !secure && !numericEditor) {
            addContentPanel()
            return
        }
        // The handle goes in before the dock so it stays on top.
        if (resizeMode && !secure && !numericEditor) addResizeHandle()
        // An empty row that only reserves room for the candidate dock.
        if (docked) addView(View(context).also {
            it.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            dockSlot = it
        }, LayoutParams(-1, CANDIDATE_HEIGHT.dp))
        // Children added so far are the handle and dock. Later rows compare against this count to
        // decide which get a top gap and which animate.
        val rowCountBefore = childCount
        if (handwritingVisible) {
            val canvas = handwriting ?: HandwritingCanvas(context).also { handwriting = it }
            // A saved ink colour of 0 means the key text colour is used instead.
            canvas.setInkColor(prefs.inkColor.takeIf { it != 0 } ?: keyTextColor)
            canvas.inkWidth = prefs.inkWidth
            canvas.background = palette.panel(prefs.glassKeyboard)
            canvas.setOnInkChanged { onHandwriting?.invoke(it) }
            // Weight 3 against 1 for the key row below gives the canvas three quarters of the
            // content height.
            addView(canvas, LayoutParams(-1, 0, 3f).apply {
                if (childCount > rowCountBefore) topMargin = KeyboardThemeRenderer.rowGap(context, ROW_GAP.dp)
            })
            addView(LinearLayout(context).also { row ->
                listOf("", "", "", "").forEachIndexed { index, key ->
                    row.addView(makeKey(key), LinearLayout.LayoutParams(0, -1, 1f).apply {
                        // Keys after the first in the handwriting row are spaced 6dp apart.
                        if (index > 0) marginStart = 6.dp
                    })
                }
            }, LayoutParams(-1, 0, 1f).apply { topMargin = KeyboardThemeRenderer.rowGap(context, ROW_GAP.dp) })
            return
        }
        // Panel pages each add one view and return, leaving the key rows unbuilt.
        if (page == "" && !numericEditor && !secure) {
            addEmojiPanel()
            return
        }
        if (page == "symbolPanel" && !numericEditor) {
            addSymbolPanel()
            return
        }
        if (page == "quick" && !secure && !numericEditor) {
            addQuickMenu()
            return
        }
        // A double-pinyin scheme applies only to non-secure Chinese pinyin; otherwise it is null
        // and no semicolon cell or mapping is used.
        val doublePinyin = prefs.doubleScheme.takeIf { !secure && chinese && prefs.mode == "pinyin" }
        // Secure editors use the letter rows for an empty layout name instead of the saved one.
        val letterRows = LetterLayout.rows(if (secure) "" else prefs.letterLayout)
        letterKeys.clear()
        // Numeric editors get a fixed keypad whose cells are not letters and carry the default src
        // of -1.
        val rows = if (numericEditor) listOf(
            listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf(".", "0", "DEL", "ENTER")
        ).map { row -> row.map { Cell(it, 1f) } }
        else layoutRows(doublePinyin, letterRows)
        for (rowCells in rows) {
            // KeyboardRowLayout gets the number of letter cells in its row alongside the cells.
            addView(KeyboardRowLayout(rowCells.count { it.letter }, rowCells, this, context).also { row ->
                rowCells.forEachIndexed { i, cell ->
                    val b = makeKey(cell.key)
                    // Tags each key with its encoded row and slot position from layoutRows.
                    b.setTag(R.id.key_src, cell.src)
                    // Only letter cells are recorded for held-shift relabelling.
                    if (cell.letter) letterKeys.add(b to cell.key)
                    row.addView(b, LinearLayout.LayoutParams(0, -1, cell.weight).apply {
                        if (i > 0) marginStart = KeyboardThemeRenderer.keyGap(context, KEY_GAP.dp)
                    })
                }
            }, LayoutParams(-1, 0, 1f).apply {
                // Rows after the first keep the theme's vertical gap above themselves.
                if (childCount > rowCountBefore) topMargin = KeyboardThemeRenderer.rowGap(context, ROW_GAP.dp)
            })
        }
        // Cleared so that opening a panel after typing animates it in again.
        revealedPage = null
        if (pageChanged) {
            pageChanged = false
            if (!Motion.reduced(this)) {
                repeat(childCount - rowCountBefore) { index ->
                    val row = getChildAt(rowCountBefore + index)
                    // Rows switched to by dispatch start at 35% opacity and spring to full.
                    row.alpha = 0.35f
                    Motion.spring(row, Motion.Prop.ALPHA, 1f, Motion.Tier.DAILY)
                }
            }
        }
        if (returning) {
            returning = false
            if (!Motion.reduced(this)) {
                // Rows coming back from a panel are staggered 22ms apart.
                Motion.stagger((rowCountBefore until childCount).map { getChildAt(it) }, 22L, 8f)
            }
        }
    }

    /**
     * Any saved value other than "simple", or none, resolves to "default".
     */
    private fun layoutStyle(): String = if (prefs.store.getString("layoutStyle", "default") == "simple") "simple" else "default"

    /** The token grid the current typing mode names. */
    private fun keyboardId(): String = when {
        // Secure editors always get the English grid, whatever the mode. Double nine-key selects
        // the nine grid even when the mode is not nineKey.
        secure -> "english"
        chinese && (prefs.mode == "nineKey" || prefs.doubleNineActive) -> "nine"
        chinese && prefs.mode == "stroke" -> "stroke"
        !chinese -> "english"
        else -> "qwerty.${layoutStyle()}"
    }

    /** The number row style for one keyboard. */
    private fun numberStyle(keyboard: String): String {
        // Only the "full" and "row" values count as a saved choice; anything else falls back to
        // the preset default.
        val preset = prefs.store.getString("numberStyle", null)
            ?.takeIf { it == "full" || it == "row" }
        // The nine-key grid takes its number-row default from the current qwerty style.
        val grid = if (keyboard == "nine") "qwerty.${layoutStyle()}" else keyboard
        // The legacy number grid setting is passed only when it was actually stored, so an unset
        // default is not mistaken for a choice.
        val legacy = if (prefs.store.contains("numberGrid")) prefs.numberGrid else null
        return preset ?: KeyboardPresets.defaultNumberStyle(grid, legacy)
    }

    /** The arrangement the active editor and typing mode resolve to, as rows of cells. */
    private fun layoutRows(doublePinyin: DoublePinyinScheme?, letterRows: List<String>): List<List<Cell>> {
        // A layout editor's preview shows the keyboard it edits.
        val editor = editTarget
        // An editor target's keyboard id wins over the live mode.
        val keyboard = editor?.first ?: keyboardId()
        val style = if (editor != null && keyboard.startsWith("qwerty.")) keyboard.removePrefix("qwerty.") else layoutStyle()
        // Writes the English style and number style into shared KeyboardPresets fields before
        // KeyboardPresets.rows is called below.
        KeyboardPresets.englishStyle = style
        KeyboardPresets.numberStyleOverride = numberStyle(if (keyboard == "english") "qwerty.$style" else keyboard)
        // Secure editors ignore the saved preset, and a missing value falls back to "alvarex".
        val variant = (if (secure) null else prefs.store.getString(
            if (keyboard == "nine") "layoutPresetNine"
            else "layoutPreset26",
            "alvarex"))
            ?: "alvarex"
        // The live page maps to numbers or symbols when it is one of those, and to letters
        // otherwise.
        val page = editor?.second ?: this.page.takeIf { it == "numbers" || it == "symbols" } ?: "letters"
        val grid = if (keyboard == "english") "english" else keyboard
        // A saved custom layout for this grid and page replaces the preset, except in secure
        // editors.
        val custom = if (secure) null else KeyboardLayouts.custom(context, grid, page)
        val slotRows = custom ?: KeyboardPresets.rows(grid, page, variant)
        // An editor preview hides nothing. Otherwise some slots are dropped in secure editors,
        // when emoji are off, or when voice input is off.
        val hideFace = if (editor != null) emptySet() else buildSet {
            if (secure || !prefs.emoji) add("")
            if (secure) {
                add("VOICE"); add("CLIP"); add("PHRASE")
            }
            if (!prefs.voiceInput) add("VOICE")
        }
        // True for the nine-key letters page. It is stored in nineBuild for makeKey and passed to
        // each expansion.
        val digitLane = keyboard == "nine" && page == "letters"
        nineBuild = digitLane
        val result = ArrayList<List<Cell>>()
        slotRows.forEachIndexed { rowIndex, slots ->
            if (slots.size == 1 && slots[0].token == "") {
                for (token in listOf("", "", "")) {
                    result.add(expand(KeySlot(token, slots[0].weight), doublePinyin, letterRows, digitLane)
                        .map { c -> c.copy(src = rowIndex * 1000) })
                }
            } else {
                // Hidden slots are filtered after withIndex, so src keeps each slot's original
                // position. Example: row 1, slot 3 gives src 1003 even if slot 2 was hidden.
                val row = slots.withIndex().filterNot { it.value.token in hideFace }
                    .flatMap { (i, s) -> expand(s, doublePinyin, letterRows, digitLane).map { c -> c.copy(src = rowIndex * 1000 + i) } }
                // A row whose every slot was hidden is dropped instead of added empty.
                if (row.isNotEmpty()) result.add(row)
            }
        }
        return result
    }

    /** Turn one key token into cells. */
    private fun expand(slot: KeySlot, doublePinyin: DoublePinyinScheme?, letterRows: List<String>, digitLane: Boolean): List<Cell> = when (slot.token) {
        "" -> letterRows[0].map { Cell(it.toString(), slot.weight, letter = true) }
        "" -> letterRows[1].map { Cell(it.toString(), slot.weight, letter = true) } +
            if (doublePinyin != null && doublePinyin.usesSemicolon) listOf(Cell(";", slot.weight, letter = true)) else emptyList()
        "" -> letterRows[2].map { Cell(it.toString(), slot.weight, letter = true) }
        "" -> listOf(
            Cell(if (prefs.doubleNineActive && doublePinyin != null && doublePinyin.usesSemicolon) "1" else "", slot.weight),
            Cell("", slot.weight), Cell("", slot.weight)
        )
        "" -> listOf(Cell("", slot.weight), Cell("", slot.weight), Cell("", slot.weight))
        "" -> listOf(Cell("", slot.weight), Cell("", slot.weight), Cell("", slot.weight))
        "" -> listOf("", "", "", "", "").map { Cell(it, slot.weight) }
        else -> listOf(Cell(slot.token, slot.weight))
    }

    /**
     * A single key to build: its token, layout weight, whether it is a letter (counted per row and
     * tracked for shift), and its encoded source slot, -1 when it has none.
     */
    data class Cell(val key: String, val weight: Float, val letter: Boolean = false, val src: Int = -1)


    /**
     * The two tabs of the content panel, in the order the tab bar shows them.
     */
    enum class ContentTab(val title: String) { Clipboard(""), Phrases("") }

    /**
     * A menu or panel row. iconId 0 means no icon; the action runs on tap.
     */
    data class MenuChoice(val label: String, val iconId: Int = 0, val action: () -> Unit)


    /**
     * Builds a title bar with segmented tabs and a close button above a scrolling card of choices.
     * Selecting a tab repaints the tabs and rebuilds the card's rows from contentOptions.
     */
    private fun addContentPanel() {
        val tabBar = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(2.dp, 2.dp, 2.dp, 2.dp)
            background = palette.shape(palette.function, 8)
        }
        val surface = LinearLayout(context).apply {
            orientation = VERTICAL
            background = palette.shape(palette.letter, 10)
            clipToOutline = true
        }
        val tabs = LinkedHashMap<ContentTab, Button>()
        /**
         * Stores the tab, restyles every tab button, and asks the supplier for fresh choices on
         * each selection.
         */
        fun paint(selected: ContentTab) {
            contentTab = selected
            tabs.forEach { (tab, button) ->
                button.isSelected = tab == selected
                button.setTextColor(if (tab == selected) palette.text else palette.secondary)
                button.background = palette.ripple(
                    if (tab == selected) palette.shape(palette.letter, 7) else null, 7)
                button.elevation = if (tab == selected) 1.dp.toFloat() else 0f
            }
            surface.removeAllViews()
            val choices = contentOptions?.invoke(selected) ?: emptyList()
            // An empty choice list hides the card instead of showing an empty rounded surface.
            surface.visibility = if (choices.isEmpty()) GONE else VISIBLE
            choices.forEachIndexed { index, choice ->
                if (index > 0) surface.addView(View(surface.context).apply { setBackgroundColor(palette.border) }, LinearLayout.LayoutParams(-1, 1).apply { marginStart = 12.dp })
                surface.addView(Button(surface.context).apply {
                val label = choice.label
                text = label
                textSize = 15f
                isAllCaps = false
                gravity = Gravity.CENTER_VERTICAL or Gravity.START
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                minHeight = 48.dp
                minimumHeight = 48.dp
                setPadding(12.dp, 7.dp, 12.dp, 7.dp)
                stateListAnimator = null
                setTextColor(keyTextColor)
                background = palette.ripple(null, 0)
                // A choice only runs its action; the panel stays open unless that action closes
                // it.
                setOnClickListener { choice.action() }
                }, LinearLayout.LayoutParams(-1, -2))
            }
        }
        /**
         * One weighted button per tab, each repainting the panel for its tab.
         */
        ContentTab.entries.forEach { choice ->
            val button = Button(context).apply {
                text = choice.title
                isAllCaps = false
                stateListAnimator = null
                textSize = 14f
                minHeight = 0
                minimumHeight = 0
                setPadding(0, 0, 0, 0)
                setOnClickListener { paint(choice) }
            }
            tabs[choice] = button
            tabBar.addView(button, LinearLayout.LayoutParams(0, -1, 1f))
        }
        val titleBar = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(8.dp, 8.dp, 0, 0)
            addView(tabBar, LinearLayout.LayoutParams(0, 34.dp, 1f))
            addView(Button(context).apply {
                text = ""
                isAllCaps = false
                stateListAnimator = null
                textSize = 15f
                setTextColor(if (dark) ACCENT_TEXT_DARK else palette.accentFill)
                setPadding(12.dp, 0, 12.dp, 0)
                minWidth = 0; minimumWidth = 0
                background = palette.ripple(null, 8)
                // The close button collapses the panel before returning to the saved page.
                setOnClickListener { closeContentPanel() }
            }, LinearLayout.LayoutParams(-2, 34.dp))
        }
        val panel = LinearLayout(context).apply {
            orientation = VERTICAL
            addView(titleBar, LinearLayout.LayoutParams(-1, -2))
        }
        val scroll = ScrollView(context).apply {
            isVerticalScrollBarEnabled = false
            setPadding(8.dp, 8.dp, 8.dp, 8.dp); clipToPadding = false
            addView(surface, LinearLayout.LayoutParams(-1, -2))
        }
        panel.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        addView(panel, LinearLayout.LayoutParams(-1, 0, 1f))
        /**
         * Paints the remembered tab first, then reveals the finished panel.
         */
        paint(contentTab)
        reveal(panel)
    }

    private fun addEmojiPanel() {
        // The panel reports search toggles, so onMeasure can switch between four and six rows, and
        // a back request, which returns to the keyboard. It gets a DEL key built by makeKey so
        // delete behaves as on the keyboard, and its text is sent on through onText.
        val panel = EmojiPanel(context, dark, prefs.glassKeyboard, recordEmojiHistory,
            {
                emojiSearching = it
                requestLayout()
            },
            {
                returnToKeyboard()
            }, makeKey("DEL")) { onText?.invoke(it, true) }
        // Every panel branch adds its view with weight 1 and then reveals it.
        addView(panel, LayoutParams(-1, 0, 1f)); reveal(panel)
    }

    private fun addSymbolPanel() {
        // Reset here because rebuild only resets the emoji search flag.
        symbolSearching = false
        val panel = SymbolPanel(context, dark, prefs.glassKeyboard, recordEmojiHistory,
            {
                symbolSearching = it
                requestLayout()
            },
            { returnToKeyboard() }, makeKey("DEL"), makeKey("SPACE")) { onText?.invoke(it, true) }
        addView(panel, LayoutParams(-1, 0, 1f)); reveal(panel)
    }

    /**
     * Shows the quick menu from the card supplier. A missing supplier switches to letters and
     * rebuilds, which does not come back here.
     */
    private fun addQuickMenu() {
        val source = quickCards ?: run {
            page = "letters"; rebuild(); return
        }
        val face = QuickMenuPanel(context, palette, prefs.glassKeyboard, source, prefs.heightScale,
            { resizePreview = it; requestLayout() }, { prefs.heightScale = it }) { returnToKeyboard() }
        addView(face, LayoutParams(-1, 0, 1f)); reveal(face)
    }


    /** Builds one key with its label, background and touch handling. */
    private fun makeKey(key: String): Button {
        // Function styling covers FUNCTION_KEYS, plus NINE_PUNCTUATION while the nine-key letters
        // page is being built.
        val function = key in FUNCTION_KEYS || nineBuild && page == "letters" && key in NINE_PUNCTUATION
        // The shift icon reflects caps lock first, then uppercase.
        val icon = when (key) {
            "SHIFT" -> if (capsLocked) R.drawable.ic_key_caps_lock else if (uppercase) R.drawable.ic_key_shift_active else R.drawable.ic_key_shift
            "DEL" -> R.drawable.ic_key_delete
            "VOICE" -> R.drawable.ic_menu_mic
            "EMOJI" -> R.drawable.ic_key_emoji
            "MENU" -> R.drawable.ic_menu_sliders
            "CLIP" -> R.drawable.ic_menu_clipboard
            else -> 0
        }
        // Double-pinyin hints apply on the Chinese pinyin letters page for single letters, ';' and
        // '1', and for multi-line nine-key labels. Empty hints count as none.
        val mapping = if (prefs.doubleMapping && !secure && chinese && page == "letters" && prefs.mode == "pinyin" &&
            (key.length == 1 && (key[0] in 'a'..'z' || key[0] == ';' || key[0] == '1') || '\n' in key))
            prefs.doubleScheme?.hint(key.first())?.takeIf { it.isNotEmpty() } else null
        // Without a mapping, letter keys show their flick symbol as the corner hint when flick
        // typing is on.
        val hint = mapping ?: if (prefs.flick && key.length == 1 && key[0].isLetter() && page == "letters") flickSymbol(key) else null
        val b = KeyCap(key, icon, hint).apply {
            isAllCaps = false; minWidth = 0; minimumWidth = 0; minHeight = 0; minimumHeight = 0; stateListAnimator = null; elevation = 0f; setPadding(0, 0, 0, 0); gravity = Gravity.CENTER
            // Function keys and space use the function size, multi-line labels the nine-key size,
            // and everything else the letter size.
            textSize = if (function || key == "SPACE") FUNCTION_SIZE else if ('\n' in key) NINE_SIZE else LETTER_SIZE
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            // A multi-line key with a mapping hint moves its label to the bottom, leaving the top
            // corner for the hint.
            if (mapping != null && '\n' in key) { textSize = LABEL_SIZE; gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM; setPadding(0, 0, 0, 3.dp) }
        }
        // Enter counts as an action key only when the editor provided a label.
        val action = key == "ENTER" && enterLabel.isNotEmpty()
        b.setTextColor(if (action) Color.WHITE else keyTextColor)
        b.background = if (action) palette.actionKey()
            else KeyboardThemeRenderer.key(b.context, palette, function, palette.key(prefs.glassKeyboard, function))
        // Icon keys carry no text, since KeyCap draws the icon itself.
        b.text = when {
            icon != 0 -> ""
            key == "SPACE" -> spaceLabel()
            key == "ENTER" -> enterLabel
            key == "" -> ""
            key == "" -> ""
            key == "CLEAR" -> ""
            key == "PHRASE" -> ""
            key == "CURSOR" -> ""
            (uppercase || prefs.uppercaseLabels) && key.length == 1 && key[0].isLetter() -> key.uppercase(Locale.ROOT)
            else -> key
        }
        // The theme renderer gets a last pass over the key's text style.
        KeyboardThemeRenderer.styleKeyText(b.context, b, key, action)
        // Accessibility labels for named keys; other keys reuse their visible text.
        b.contentDescription = when (key) {
            "123" -> "数字，长按打开符号键盘"
            "DEL" -> ""
            "SYM" -> ""
            "CLIP" -> ""
            "LANG" -> "${if (chinese) "中文，切换英文" else "英文，切换中文"}${if (langOpensLanguages()) "" else "，长按打开菜单"}"
            "MENU" -> ""
            "CLEAR" -> ""
            "EMOJI" -> ""
            "ENTER" -> enterLabel + ""
            "SHIFT" -> if (capsLocked) "" else if (uppercase) "" else ""
            "SPACE" -> if (chinese) "中文输入，空格选词，长按打开菜单" else "英文输入，空格，长按打开菜单"
            "VOICE" -> ""
            else -> b.text
        }
        // Kept so the space label can change without a rebuild.
        if (key == "SPACE") spaceKey = b
        if (key == "LANG") {
            b.text = SpannableString("").apply {
                setSpan(RelativeSizeSpan(if (chinese) 1.2f else 0.8f), 0, 1, 0)
                setSpan(RelativeSizeSpan(if (chinese) 0.8f else 1.2f), 2, 3, 0)
            }
        }
        // Glide typing is limited to lowercase ASCII letters on the English letters page, outside
        // secure and numeric editors, with shortcuts and the preference on.
        val glidePath = page == "letters" && !chinese && !secure && !numericEditor && shortcutsAllowed && prefs.glideTyping && key.length == 1 && key[0] in 'a'..'z'
        if (glidePath) glideKeys[b] = key[0]
        // Buffers are created once per key and reused on every touch of it.
        val glide = StringBuilder(); val glideHit = Rect(); val glideLoc = IntArray(2)

        // Clicks reach dispatch after Button's own handling, and some keys first record their
        // centre as the origin.
        b.setOnClickListener { if (key == "" || key == "") origin = centerOf(b); dispatch(key) }
        if (key == "SPACE") {
            // Space takes its own touch listener and skips the generic one below.
            bindSpaceGestures(b)
            return b
        }
        if (key == "ENTER") {
            // Holding enter inserts a newline instead of submitting.
            b.setOnLongClickListener { onAction?.invoke("NEWLINE"); true }
        }
        if (key == "LANG") {
            // Holding the language key opens the language list or the menu, matching
            // langOpensLanguages.
            b.setOnLongClickListener { origin = centerOf(b); onAction?.invoke(if (langOpensLanguages()) "LANGUAGES" else "MENU"); true }
        }
        // Shift and number keys become chord keys on the letters page. Their listener replaces the
        // generic one.
        if ((key == "SHIFT" || key == "123") && page == "letters" && !numericEditor) { bindChordKey(b, key); return b }
        if (key == "" && page == "letters" && !secure) { bindEmojiKey(b); return b }
        if (key == "CURSOR") { bindCursorKey(b); return b }

        // Per-touch gesture state, reset on every ACTION_DOWN.
        var sx = 0f; var sy = 0f; var prevX = 0f; var flicked = false; var cursorMode = false
        // Multi-line labels offer their characters while held: those before the newline, then the
        // lowercased ones after it. Example: a label "2\nABC" gives 2, a, b, c.
        val held = when {
            page != "letters" || !shortcutsAllowed || secure || '\n' !in key -> emptyList<String>()
            else -> key.substringBefore('\n').map(Char::toString) + key.substringAfter('\n').lowercase(Locale.ROOT).map(Char::toString)
        }
        var nineBase = 0; var nineIndex = 0
        var nineRow = emptyList<TextView>()
        // Each character cell in the held row is 44dp wide.
        val nineCell = 44.dp

        // Held keys with several characters show a row to slide across.
        val nineShow = Runnable {
            // Does nothing when the key has no alternatives or was detached before the hold fired.
            if (held.isEmpty() || !b.isAttachedToWindow) return@Runnable
            val loc = IntArray(2).also(b::getLocationOnScreen)
            val row = LinearLayout(context).apply {
                background = palette.panel(prefs.glassKeyboard)
            }
            nineRow = held.map { TextView(context).apply {
                text = it; setTextColor(keyTextColor); textSize = 22f; gravity = Gravity.CENTER
            }.also { cell -> row.addView(cell, LinearLayout.LayoutParams(nineCell, -1)) } }
            val rowW = held.size * nineCell
            // Centres the row on the touch point and keeps it on screen. Example: screen 1080px
            // and four 132px cells give rowW 528; a touch at screen x 1000 gives 736, clamped to
            // 552.
            nineBase = ((loc[0] + sx).toInt() - rowW / 2)
                .coerceIn(0, maxOf(resources.displayMetrics.widthPixels - rowW, 0))
            ninePopup?.dismiss()
            ninePopup = PopupWindow(row, rowW, NINE_POPUP_HEIGHT.dp, false).apply {
                isTouchable = false; inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
                elevation = NINE_POPUP_ELEVATION.dp.toFloat()
                // Drop-down offsets are relative to the key's bottom-left, so the key height and
                // an extra offset lift the row above it.
                showAsDropDown(b, nineBase - loc[0], -b.height - NINE_POPUP_OFFSET.dp, Gravity.LEFT)
            }
            // Starts on the first character, since the row's left edge is passed as the finger
            // position.
            nineIndex = updateNineSelection(nineBase, nineCell, held, nineRow, nineBase.toFloat())
        }

        b.setOnTouchListener { v, e ->
            when (e.actionMasked) {
                // ACTION_DOWN returns false, so Button still sees the gesture and can report a
                // click.
                MotionEvent.ACTION_DOWN -> {
                    sx = e.x; sy = e.y; prevX = e.x; flicked = false; cursorMode = false
                    glide.clear(); if (glidePath) glide.append(key[0])
                    onFeedback?.invoke(); pressSpring(v, true)
                    // Repeat delete while the key is held.
                    if (key == "DEL" && !prefs.swipeClear) {
                        // Deletes once immediately, then starts repeating after 400ms until
                        // release.
                        onAction?.invoke("DEL")
                        repeating = KeyboardViewDeleteRepeater(this).also { handler.postDelayed(it, 400) }
                    }
                    // The held row appears 420ms into a hold.
                    if (held.isNotEmpty()) handler.postDelayed(nineShow, 420)
                    // The bubble shows the first line of the label when that is one character,
                    // uppercased when uppercase is on. Other keys hide any bubble.
                    if (prefs.bubbles && !secure) (key.substringBefore('\n').takeIf { it.length == 1 }?.let { if (uppercase) it.uppercase(Locale.ROOT) else it })?.let { showPreview(b, it) } ?: hidePreview()
                    false
                }
                MotionEvent.ACTION_MOVE -> {
                    // While the held row is open, moves are consumed, and the selection only
                    // follows the finger once it has moved 8dp from the start.
                    if (ninePopup?.isShowing == true && held.isNotEmpty()) {
                        if (abs(e.x - sx) >= 8.dp) nineIndex = updateNineSelection(nineBase, nineCell, held, nineRow, e.rawX)
                        true
                    } else {
                        // Moving more than 18dp before the row appears cancels the hold.
                        if (held.isNotEmpty() && (abs(e.x - sx) > 18.dp || abs(e.y - sy) > 18.dp)) handler.removeCallbacks(nineShow)
                        if (glidePath) sampleGlide(glideLoc, glideHit, glide, e.rawX, e.rawY)
                        // With swipe clear on, an upward drag of 27dp marks delete as a clear.
                        if (key == "DEL" && prefs.swipeClear && !secure && e.y - sy < -27.dp) flicked = true
                        // A mostly horizontal drag of more than 28dp on a letter enters cursor
                        // mode, unless glide typing is active for the key.
                        if (!glidePath && !secure && prefs.keyCursorSwipe && key.length == 1 && key[0] in 'a'..'z' && page == "letters" &&
                            abs(e.x - sx) > 28.dp && abs(e.y - sy) < 18.dp) cursorMode = true
                        if (cursorMode) {
                            // One cursor step per 8dp. prevX moves to the current x only when
                            // steps were sent, so the remainder is dropped. Example: at 22px per
                            // 8dp, a 50px move sends 2 steps.
                            val d = ((e.x - prevX) / 8.dp).toInt()
                            if (d != 0) { onCursor?.invoke(d); prevX = e.x; flicked = true }
                        } else if (prefs.flick && key.length == 1 && key[0].isLetter() && e.y - sy < -20.dp) flicked = true
                        false
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // Release stops the press scale and any delete repeat. A cancel also hides the
                    // bubble, and both remove a pending held row.
                    pressSpring(v, false); repeating?.let(handler::removeCallbacks); repeating = null
                    if (e.actionMasked == MotionEvent.ACTION_CANCEL) hidePreview(); handler.removeCallbacks(nineShow)
                    // The first matching case wins: held-row choice, cancel, glide, delete, plain
                    // tap, then gesture.
                    when {
                        ninePopup?.isShowing == true && held.isNotEmpty() -> {
                            ninePopup?.dismiss(); ninePopup = null
                            // Only a real release types the highlighted character; a cancel just
                            // closes the row.
                            if (e.actionMasked == MotionEvent.ACTION_UP) onText?.invoke(held[nineIndex], true)
                            true
                        }
                        e.actionMasked == MotionEvent.ACTION_CANCEL -> true
                        // A glide must cover at least three distinct letter hits, or it is treated
                        // as an ordinary tap.
                        glidePath && glide.length >= 3 -> { onGlide?.invoke(glide.toString()); true }
                        key == "DEL" -> {
                            // With swipe clear on, delete acts on release, clearing after an
                            // upward flick and deleting once otherwise.
                            if (prefs.swipeClear) onAction?.invoke(if (flicked && !secure) "CLEAR_INPUT" else "DEL")
                            true
                        }
                        // Returning false lets Button handle the release, which delivers the click
                        // to dispatch.
                        !flicked && !cursorMode -> false
                        else -> {
                            // A flick types the letter's flick symbol; a cursor drag types
                            // nothing.
                            if (!cursorMode && prefs.flick) flickSymbol(key)?.let { onText?.invoke(it, true) }
                            true
                        }
                    }
                }
                else -> false
            }
        }
        return b
    }

    /**
     * Converts raw screen coordinates to this view's coordinates and takes the first glide key
     * containing the point. A letter is appended only when it differs from the last one, up to 26
     * letters. Example: a path over a, s, s, d records "asd".
     */
    private fun sampleGlide(location: IntArray, hit: Rect, glide: StringBuilder, rawX: Float, rawY: Float) {
        getLocationOnScreen(location)
        val x = rawX.toInt() - location[0]; val y = rawY.toInt() - location[1]
        for ((key, letter) in glideKeys) {
            key.getDrawingRect(hit); offsetDescendantRectToMyCoords(key, hit)
            if (hit.contains(x, y)) { if (glide.lastOrNull() != letter && glide.length < 26) glide.append(letter); break }
        }
    }

    /**
     * Maps a screen x to a cell index, clamped to the row, and highlights that cell. Example: base
     * 552, cell 132 and rawX 900 give index 2.
     */
    private fun updateNineSelection(base: Int, cap: Int, chars: List<String>, row: List<TextView>, rawX: Float): Int {
        val index = ((rawX - base) / cap).toInt().coerceIn(chars.indices)
        row.forEachIndexed { i, cell ->
            cell.background = if (i == index)
                palette.shape(palette.active, 8) else null
        }
        return index
    }

    /** Space taps, holds for the menu, swipes up for shortcuts and slides to move the cursor. */
    private fun bindSpaceGestures(button: Button) {
        // Start position and direction for one touch on the space key.
        var startX = 0f; var startY = 0f
        // SpaceGesture is recreated on each ACTION_DOWN, so whatever state it keeps starts fresh
        // per touch.
        var gesture = SpaceGesture(15.dp.toFloat(), 24.dp.toFloat(), 10.dp.toFloat())
        var direction = SpaceDirection.Waiting; var consumed = false
        // The menu opens only if no direction was chosen yet. consumed then keeps the release from
        // also typing a space.
        val openMenu = Runnable {
            if (direction == SpaceDirection.Waiting && button.isAttachedToWindow) consumed = button.performLongClick()
        }
        button.setOnLongClickListener {
            // Holding space opens the menu only when the preference allows it, outside secure and
            // numeric editors. Otherwise the long click is not handled.
            if (!secure && !numericEditor && prefs.spaceHoldMenu) { origin = centerOf(button); onAction?.invoke("MENU"); true } else false
        }
        fun sample(event: MotionEvent) {
            // After the menu opened, the rest of the gesture is ignored.
            if (consumed) return
            val dx = event.rawX - startX
            if (direction == SpaceDirection.Waiting) {
                direction = gesture.direction(dx, event.rawY - startY)
                // As soon as a direction is decided, the pending menu is cancelled.
                if (direction != SpaceDirection.Waiting) handler.removeCallbacks(openMenu)
            }
            if (direction == SpaceDirection.Cursor && prefs.cursorSwipe) {
                val steps = gesture.cursorSteps(dx)
                // Cursor steps flow as long as the slide continues and cursor swiping is enabled.
                if (steps != 0) onCursor?.invoke(steps)
            }
        }
        button.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.rawX; startY = event.rawY
                    gesture = SpaceGesture(15.dp.toFloat(), 24.dp.toFloat(), 10.dp.toFloat())
                    direction = SpaceDirection.Waiting; consumed = false
                    button.isPressed = true; onFeedback?.invoke()
                    // The menu hold uses the system long-press timeout.
                    handler.postDelayed(openMenu, ViewConfiguration.getLongPressTimeout().toLong())
                }
                MotionEvent.ACTION_MOVE -> sample(event)
                MotionEvent.ACTION_UP -> {
                    sample(event)
                    button.isPressed = false; handler.removeCallbacks(openMenu)
                    // A release with no direction taps space, an upward swipe opens shortcuts if
                    // allowed, and a cursor slide has already acted.
                    if (!consumed) when (direction) {
                        SpaceDirection.Waiting -> button.performClick()
                        SpaceDirection.Up -> if (shortcutsAllowed && !secure && !numericEditor && prefs.spaceSwipeUp) {
                            origin = centerOf(button); onAction?.invoke("SPACE_SHORTCUTS")
                        }
                        else -> Unit
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    button.isPressed = false; handler.removeCallbacks(openMenu)
                }
            }; true
        }
    }

    /**
     * The language key opens the language list only in the default style outside secure editors.
     */
    private fun langOpensLanguages() = layoutStyle() == "default" && !secure

    /** Scale the key down while pressed and back on release. */
    private fun pressSpring(v: View, down: Boolean) {
        // Does nothing with reduced motion; otherwise keys spring to 95% while pressed.
        if (Motion.reduced(v)) return
        Motion.spring(v, Motion.Prop.SCALE, if (down) 0.95f else 1f, Motion.Tier.KEY)
    }

    /**
     * Shift and number keys act as modifiers while held and type their own key only on a clean
     * tap.
     */
    private fun bindChordKey(button: Button, key: String) {
        var panelOpened = false
        // Holding the number key opens the symbol panel unless a chord was typed meanwhile.
        val openPanel = Runnable {
            // The panel opens only if the number key is still held, no chord was typed, and the
            // key is attached.
            if (key == "123" && numberHeld && !chordUsed && button.isAttachedToWindow) {
                panelOpened = true; numberHeld = false; pressSpring(button, false); openSymbolPanel(button)
            }
        }
        button.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    panelOpened = false; chordUsed = false; onFeedback?.invoke(); pressSpring(view, true); view.isPressed = true
                    // Holding shift shows letters uppercase at once; the number key only records
                    // the hold.
                    if (key == "SHIFT") { shiftHeld = true; showHeldCase(true) } else numberHeld = true
                    // Only the number key schedules the symbol panel.
                    if (key == "123") handler.postDelayed(openPanel, ViewConfiguration.getLongPressTimeout().toLong())
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    handler.removeCallbacks(openPanel); pressSpring(view, false); view.isPressed = false
                    val used = chordUsed
                    // The release counts as inside the key only within its own bounds.
                    val inside = event.x >= 0f && event.y >= 0f && event.x <= view.width && event.y <= view.height
                    if (key == "SHIFT") { shiftHeld = false; showHeldCase(false) } else numberHeld = false
                    chordUsed = false
                    // A release outside the key, after a chord or after the panel opened does not type the key.
                    if (event.actionMasked == MotionEvent.ACTION_UP && !used && !panelOpened && inside) {
                        if (key == "123") origin = centerOf(view)
                        dispatch(key)
                    }
                }
            }; true
        }
    }

    /**
     * Relabels letter keys for a held shift and swaps the shift icon without rebuilding.
     */
    private fun showHeldCase(upper: Boolean) {
        letterKeys.forEach { (button, label) ->
            if (label.length == 1 && label[0].isLetter()) {
                // Labels stay uppercase after release when uppercase or uppercase labels are on.
                button.text = if (upper || uppercase || prefs.uppercaseLabels) label.uppercase(Locale.ROOT) else label
            }
        }
        // Held shift shows as active; caps lock keeps its own icon otherwise.
        allKeys().filterIsInstance<KeyCap>().firstOrNull { it.kind == "SHIFT" }?.setIcon(when {
            upper -> R.drawable.ic_key_shift_active
            capsLocked -> R.drawable.ic_key_caps_lock
            uppercase -> R.drawable.ic_key_shift_active
            else -> R.drawable.ic_key_shift
        })
    }

    /**
     * A depth-first list of this view and every descendant, used to find the shift key cap.
     */
    private fun allKeys(): List<View> = ArrayList<View>().also { views ->
        fun walk(view: View) {
            views.add(view)
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(this)
    }

    /** The character a letter types while the number key is held, by its position in the layout. */
    private fun chordNumber(letter: String): String? {
        // Uses the same letter rows as the visible layout, so chords follow the letter positions.
        val rows = LetterLayout.rows(if (secure) "" else prefs.letterLayout)
        val lower = letter.lowercase(Locale.ROOT).firstOrNull() ?: return null
        rows.forEachIndexed { rowIndex, row ->
            val index = row.indexOf(lower)
            // The top row maps position to digits, 'q' in "qwertyuiop" at index 2 gives "3", and
            // positions past ten give null. Lower rows scale index × 5 / row length, so a
            // seven-letter row's last key gives 4.
            if (index >= 0) return when (rowIndex) {
                0 -> "1234567890".getOrNull(index)?.toString()
                1 -> "".getOrNull(index)?.toString()
                else -> "".getOrNull(index * 5 / maxOf(row.length, 1))?.toString()
            }
        }
        return null
    }

    /**
     * Every 10dp of horizontal drag sends one cursor step, and the leftover distance is dropped
     * when steps are sent.
     */
    private fun bindCursorKey(button: Button) {
        var previousX = 0f
        button.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> { previousX = event.x; onFeedback?.invoke(); pressSpring(view, true); view.isPressed = true }
                MotionEvent.ACTION_MOVE -> {
                    val delta = ((event.x - previousX) / 10.dp).toInt()
                    if (delta != 0) {
                        onCursor?.invoke(delta)
                        previousX = event.x
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { pressSpring(view, false); view.isPressed = false }
            }; true
        }
    }

    /** A tap opens the emoji page; holding opens the quick emoji row. */
    private fun bindEmojiKey(button: Button) {
        // Per-key state: whether the quick row is open, whether the finger has dragged, and the x
        // positions the drag is measured from.
        var held = false
        var dragged = false
        var downX = 0f
        var anchorX = 0f
        // held becomes true only if the row could be shown, and the drag is measured from the
        // original touch x.
        val openRow = Runnable { if (button.isAttachedToWindow) { held = showQuickEmoji(button); anchorX = downX } }
        button.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    held = false
                    dragged = false
                    downX = event.rawX
                    onFeedback?.invoke(); pressSpring(view, true); view.isPressed = true
                    handler.postDelayed(openRow, ViewConfiguration.getLongPressTimeout().toLong())
                }
                MotionEvent.ACTION_MOVE -> {
                    // Once the row is open, moving across it selects an emoji.
                    if (held) {
                        // A drag of 6dp sideways or 12dp up the key turns the release into a
                        // commit.
                        if (abs(event.rawX - anchorX) > 6.dp || event.y < -12.dp) dragged = true
                        quickEmojiHover(event.rawX)
                    }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    handler.removeCallbacks(openRow); pressSpring(view, false); view.isPressed = false
                    // Without a hold, a real release records the origin and dispatches the key's
                    // tap.
                    if (!held) { if (event.actionMasked == MotionEvent.ACTION_UP) { origin = centerOf(view); dispatch("") } }
                    else if (!dragged || event.actionMasked != MotionEvent.ACTION_UP) {
                        // A cancelled hold closes the row; a release without dragging leaves it open to tap.
                        if (event.actionMasked == MotionEvent.ACTION_CANCEL) dismissQuickEmoji() else quickEmoji?.apply { isTouchable = true; update() }
                    }
                    else quickEmojiChosen?.let(::commitQuickEmoji) ?: dismissQuickEmoji()
                }
            }; true
        }
    }

    /**
     * Recent history first, then defaults, de-duplicated and cut to the saved count, which is
     * clamped to 3 to 10.
     */
    private fun quickEmojiItems(): List<String> {
        val count = prefs.store.getInt("emojiQuickCount", 5).coerceIn(3, 10)
        val recent = context.getSharedPreferences("", Context.MODE_PRIVATE)
            .getString("items", "").orEmpty()
            .split(*charArrayOf()).filter { !it.isBlank() }
        // The default list pads the row when history is short.
        return (recent + DEFAULT_QUICK_EMOJI).distinct().take(count)
    }

    /**
     * Replaces any open row. It returns false when there is nothing to show, so the emoji key then
     * behaves as a tap.
     */
    private fun showQuickEmoji(anchor: View): Boolean {
        dismissQuickEmoji()
        val items = quickEmojiItems()
        if (items.isEmpty()) return false
        val cell = EMOJI_QUICK_CELL.dp
        val row = LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(4.dp, 4.dp, 4.dp, 4.dp)
            background = palette.panel(prefs.glassKeyboard, 10)
        }
        // Cells are kept for hover tracking, and each can also be tapped once the row is
        // touchable.
        quickEmojiCells = items.map { item ->
            TextView(context).apply {
                text = item
                textSize = EMOJI_SIZE
                gravity = Gravity.CENTER
                contentDescription = "$item"
                background = palette.ripple(null, 8)
                setOnClickListener { commitQuickEmoji(item) }
            }.also { row.addView(it, LinearLayout.LayoutParams(cell, cell)) }
        }
        // The row's size adds 4dp of padding on every side of the cells.
        val rowW = items.size * cell + 8.dp; val rowH = cell + 8.dp
        val location = IntArray(2).also { anchor.getLocationOnScreen(it) }
        // Centred on the key and kept 4dp from both screen edges.
        quickEmojiLeft = (location[0] + anchor.width / 2 - rowW / 2).coerceIn(4.dp, maxOf(resources.displayMetrics.widthPixels - rowW - 4.dp, 4.dp))
        quickEmojiChosen = null
        val popup = PopupWindow(row, rowW, rowH, false).apply {
            // Untouchable at first, so drags stay with the key. A release without dragging makes
            // it touchable for taps.
            isTouchable = false; isOutsideTouchable = true; inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            elevation = 6.dp.toFloat(); setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            showAsDropDown(anchor, quickEmojiLeft - location[0], -anchor.height - rowH - 4.dp, Gravity.LEFT)
        }
        quickEmoji = popup
        if (!Motion.reduced(row)) {
            // The row grows from the key's centre at its bottom edge.
            row.pivotX = (location[0] + anchor.width / 2f - quickEmojiLeft).coerceIn(0f, rowW.toFloat()); row.pivotY = rowH.toFloat()
            row.scaleX = 0.6f; row.scaleY = 0.6f; row.alpha = 0f
            Motion.spring(row, Motion.Prop.SCALE, 1f, Motion.Tier.SPATIAL)
            Motion.spring(row, Motion.Prop.ALPHA, 1f, Motion.Tier.DAILY)
        }
        // Returns true so the key's listener knows a hold is in progress.
        onFeedback?.invoke(); return true
    }

    /**
     * The cells of the open quick row, indexed by position for hover tracking.
     */
    private var quickEmojiCells: List<TextView> = emptyList()

    private fun quickEmojiHover(rawX: Float) {
        val cell = EMOJI_QUICK_CELL.dp
        // Subtracts the popup's left edge and 4dp padding, then divides by the cell width. Past
        // the last cell the lookup gives null, so nothing is chosen.
        val index = ((rawX - quickEmojiLeft - 4.dp) / cell).toInt()
        val hit = quickEmojiCells.getOrNull(index)
        for (button in quickEmojiCells) {
            val on = button === hit
            // The cell under the finger is marked and enlarged; it is committed on release.
            button.background = if (on) palette.shape(palette.function, 8) else palette.ripple(null, 8)
            if (!Motion.reduced(button)) Motion.spring(button, Motion.Prop.SCALE, if (on) 1.18f else 1f, Motion.Tier.KEY)
        }
        val text = hit?.text?.toString()
        // Feedback fires only when the finger reaches a different emoji.
        if (text != quickEmojiChosen && text != null) onFeedback?.invoke()
        quickEmojiChosen = text
    }

    /** The chosen emoji is typed and becomes the newest history item. */
    private fun commitQuickEmoji(emoji: String) {
        // History writes are skipped when the editor disallows recording.
        if (recordEmojiHistory) {
            val store = context.getSharedPreferences("", Context.MODE_PRIVATE)
            val items = store.getString("items", "").orEmpty().split(*charArrayOf())
            // The newest emoji goes first; blanks and duplicates are removed and at most 32
            // entries are kept.
            store.edit().putString("items", (listOf(emoji) + items).filter { !it.isBlank() }.distinct().take(32).joinToString("\n")).apply()
        }
        // Closes the row before typing the emoji.
        dismissQuickEmoji(); onText?.invoke(emoji, true)
    }

    private fun dismissQuickEmoji() {
        // Clears all quick-row state, so hover and commit find nothing after dismissal.
        quickEmoji?.dismiss(); quickEmoji = null; quickEmojiCells = emptyList(); quickEmojiChosen = null
    }

    internal fun isQuickMenuOpen(): Boolean = page == "quick"

    internal fun isSymbolPanelOpen(): Boolean = page == "symbolPanel"

    /**
     * Turns a tapped key into a page change, a host action or text. Named keys return early;
     * letters are then checked for chords before falling through to text.
     */
    private fun dispatch(key: String) {
        when (key) {
            "PHRASE" -> { onAction?.invoke("PHRASES"); return }
            "", "", "", "", "" -> {
                onText?.invoke(mapOf("" to "", "" to "", "" to "", "" to "", "" to "").getValue(key), false)
                return
            }
            "#+=" -> { page = "symbols"; pageChanged = true; rebuild(); return }
            "123" -> { page = "numbers"; pageChanged = true; rebuild(); return }
            "" -> { page = "letters"; pageChanged = true; rebuild(); return }
            "DEL", "LANG", "ENTER", "SHIFT", "SPACE", "" -> { onAction?.invoke(key); return }
            "" -> { openSymbolPanel(null); return }
            "" -> { onAction?.invoke("SPACE"); return }
            "" -> { clearHandwriting(); onHandwriting?.invoke(emptyList()); return }
            "CLIP" -> { onAction?.invoke("CLIPBOARD"); return }
            "MENU" -> { onAction?.invoke("MENU"); return }
            "" -> { handwriting?.undo(); return }
            "CLEAR" -> { onAction?.invoke("CLEAR_INPUT"); return }
            "" -> {
                // Popups are closed before switching to this page.
                closePopups(); page = ""; rebuild(); return
            }
            "VOICE" -> { onAction?.invoke("VOICE"); return }
            "" -> { if (handwritingVisible) onAction?.invoke("HANDWRITING_EXIT") else resetPage(); return }
            "CURSOR" -> return
        }
        // Chords apply only to single ASCII letters on the letters page.
        val lone = key.length == 1
        if (page == "letters" && lone && key[0].isLetter() && key[0].code < 0x80) {
            // Held shift types one uppercase letter and marks the chord, so releasing shift types
            // nothing.
            if (shiftHeld) { chordUsed = true; onText?.invoke(key.uppercase(Locale.ROOT), true); return }
            // Held number types the mapped character, or nothing when the letter has no mapping.
            if (numberHeld) { chordUsed = true; chordNumber(key)?.let { onText?.invoke(it, true) }; return }
        }
        // A single character other than a letter, ';', quote or '1' counts as a symbol.
        val symbol = lone && key[0] !in 'a'..'z' && key[0] !in 'A'..'Z' && key[0] != ';' && key[0] != '\'' && key[0] != '1'
        // Multi-line labels type their first character; single letters follow the uppercase flag.
        val out = if ('\n' in key) key.first().toString()
            else if (uppercase && lone && key[0].isLetter()) key.uppercase(Locale.ROOT) else key
        onText?.invoke(out, page != "letters" || secure || uppercase || symbol)
    }

    /**
     * Cancels the timed dismissal and closes the bubble.
     */
    private fun hidePreview() { dismissPreview?.let(handler::removeCallbacks); dismissPreview = null; preview?.dismiss(); preview = null }

    /**
     * Position 1 centres the bubble on the key, 2 puts it below, and anything else above. The
     * vertical position is clamped to the window's visible frame.
     */
    private fun showPreview(button: View, text: String) {
        hidePreview()
        if (!button.isAttachedToWindow) return
        val bubble = TextView(context).apply { this.text = text; textSize = BUBBLE_SIZE; gravity = Gravity.CENTER; setTextColor(keyTextColor); background = palette.panel(prefs.glassKeyboard, 8) }
        val loc = IntArray(2).also(button::getLocationOnScreen)
        val screen = Rect().also(button::getWindowVisibleDisplayFrame)
        val h = BUBBLE_HEIGHT.dp
        val y = when (prefs.bubblePosition) {
            1 -> loc[1] + (button.height - h) / 2
            2 -> loc[1] + button.height + 4.dp
            else -> loc[1] - h - 4.dp
        }.coerceIn(screen.top, maxOf(screen.bottom - h, screen.top))
        // The bubble is slightly wider than the key and kept inside the visible frame.
        val bubbleW = button.width + BUBBLE_WIDEN.dp
        // Shifted 7dp left of the key and kept inside the visible frame.
        val bubbleX = (loc[0] - 7.dp).coerceIn(screen.left, maxOf(screen.right - bubbleW, screen.left))
        // Drop-down offsets are from the key's bottom-left, hence the subtraction of its position
        // and height.
        preview = PopupWindow(bubble, bubbleW, h, false).apply { elevation = BUBBLE_ELEVATION.dp.toFloat(); isTouchable = false; inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED; showAsDropDown(button, bubbleX - loc[0], y - loc[1] - button.height, Gravity.LEFT) }
        val remover = Runnable { hidePreview() }.also { dismissPreview = it }
        // The bubble hides itself after the configured duration.
        handler.postDelayed(remover, prefs.bubbleDuration.toLong())
    }

    private fun flickSymbol(key: String): String? {
        val i = "".indexOf(key.lowercase(Locale.ROOT)); return if (i in "".indices) "".get(i).toString() else null
    }

    /**
     * Shows a titled popup card of choices over the keyboard, replacing any open one. A choice
     * closes the card before running its action.
     */
    fun showChoices(title: String, choices: List<MenuChoice>) {
        menuPopup?.dismiss()
        val container = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(12.dp, 8.dp, 12.dp, 12.dp); background = palette.panel(prefs.glassKeyboard) }
        container.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(context).apply { text = title; textSize = MENU_TITLE_SIZE; typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL); setTextColor(keyTextColor); setPadding(MENU_TITLE_INSET.dp, 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(ImageButton(context).apply {
                setImageDrawable(context.getDrawable(R.drawable.ic_app_clear)?.mutate()?.also { it.setTint(palette.secondary) })
                contentDescription = ""
                scaleType = ImageView.ScaleType.CENTER_INSIDE; setPadding(12.dp, 12.dp, 12.dp, 12.dp)
                background = palette.ripple(null, 42)
                setOnClickListener { menuPopup?.dismiss() }
            }, LinearLayout.LayoutParams(CLOSE_SIZE.dp, CLOSE_SIZE.dp))
        }, LinearLayout.LayoutParams(-1, 44.dp))

        val scroll = ScrollView(context).apply { isVerticalScrollBarEnabled = false; overScrollMode = OVER_SCROLL_NEVER }
        val list = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL; background = palette.shape(palette.letter, MENU_CARD_RADIUS); clipToOutline = true
        }
        // When any choice has an icon, every row reserves an icon slot, using a transparent
        // drawable where it has none, so labels line up.
        val hasIcons = choices.any { it.iconId != 0 }
        choices.forEachIndexed { i, choice ->
            if (i > 0) list.addView(View(context).apply { setBackgroundColor(palette.border) }, LinearLayout.LayoutParams(-1, 1).apply { marginStart = if (hasIcons) MENU_SEPARATOR_INSET.dp else 12.dp })
            val label = choice.label
            list.addView(Button(context).apply {
                text = label; isAllCaps = false; stateListAnimator = null; gravity = Gravity.CENTER_VERTICAL or Gravity.START; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
                setPadding(12.dp, 0, 12.dp, 0); setTextColor(keyTextColor); textSize = MENU_TEXT_SIZE
                background = palette.ripple(null, 0)
                if (hasIcons) {
                    val drawable = choice.iconId.takeIf { it != 0 }?.let { context.getDrawable(it)?.mutate()?.also { d -> d.setTint(palette.secondary) } } ?: ColorDrawable(0)
                    drawable.setBounds(0, 0, MENU_ICON.dp, MENU_ICON.dp); compoundDrawablePadding = 12.dp
                    setCompoundDrawablesRelative(drawable, null, null, null)
                }
                setOnClickListener { menuPopup?.dismiss(); choice.action() }
            }, LinearLayout.LayoutParams(-1, MENU_ROW.dp))
        }
        scroll.addView(list); container.addView(scroll)

        val keyboard = IntArray(2).also { getLocationOnScreen(it) }
        // Screen y of the bottom of the key area; the card's bottom edge is aligned with it.
        val bottom = keyboard[1] + height - paddingBottom
        // The card fits its rows, capped at 360dp and at the space above the keyboard bottom.
        val menuH = minOf((choices.size * MENU_ROW + 64).dp + choices.size, minOf(MENU_MAX_HEIGHT.dp, bottom - 48.dp)).coerceAtLeast(1)
        // Width spans the key area less 7dp on each side.
        val menuW = (width - paddingLeft - paddingRight - 14.dp).coerceAtLeast(1)
        val left = keyboard[0] + paddingLeft + 7.dp
        menuPopup = PopupWindow(container, menuW, menuH, false).apply {
            isOutsideTouchable = true
            elevation = MENU_ELEVATION.dp.toFloat()
            setBackgroundDrawable(GradientDrawable().apply { setColor(Color.TRANSPARENT) })
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            // Screen layout lets the popup use the screen coordinates computed above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) setIsLaidOutInScreen(true)
            showAtLocation(this@KeyboardView, Gravity.TOP or Gravity.LEFT, left, bottom - menuH)
        }
        if (!Motion.reduced(container)) {
            val source = origin
            // The card grows from the origin's x, clamped to the card, and from its bottom edge.
            container.pivotX = ((source?.x ?: (left + width / 2f)) - left).coerceIn(0f, width.toFloat())
            container.pivotY = menuH.toFloat()
            container.scaleX = 0.9f; container.scaleY = 0.9f; container.alpha = 0f
            Motion.spring(container, Motion.Prop.SCALE, 1f, Motion.Tier.SPATIAL)
            Motion.spring(container, Motion.Prop.ALPHA, 1f, Motion.Tier.DAILY)
        }
    }

    /**
     * Also drops every callback and message on the handler, which stops pending holds, repeats and
     * bubble dismissals.
     */
    fun closePopups() { hidePreview(); dismissQuickEmoji(); menuPopup?.dismiss(); ninePopup?.dismiss(); ninePopup = null; repeating?.let(handler::removeCallbacks); handler.removeCallbacksAndMessages(null) }

    /**
     * Unregisters the theme listener and closes popups before detaching.
     */
    override fun onDetachedFromWindow() { prefs.store.unregisterOnSharedPreferenceChangeListener(themeListener); closePopups(); super.onDetachedFromWindow() }

    /**
     * Converts dp to pixels, truncating. Example: at density 2.75, 15dp gives 41px.
     */
    private val Int.dp: Int get() = (this * resources.displayMetrics.density).toInt()

    /**
     * Exposes the same conversion to other classes of the package.
     */
    internal fun dp(value: Int): Int = value.dp

    /** One key with an optional icon, a corner hint and, on space, a language mark. */
    private inner class KeyCap(val kind: String, iconId: Int, private val hint: String?) : Button(context) {
        /**
         * The current icon, tinted with the themed label colour; setIcon replaces it.
         */
        private var icon: Drawable?
        private val annotationPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Right-aligned, so hints and the space mark are drawn leftward from their x.
            color = palette.text; textAlign = Paint.Align.RIGHT
        }

        init {
            // Icons are mutated before tinting so the tint does not change other users of the same
            // drawable.
            icon = iconId.takeIf { it != 0 }?.let { context.getDrawable(it)?.mutate()?.also { d -> d.setTint(KeyboardThemeRenderer.labelColor(context, keyTextColor)) } }
        }

        /**
         * Lets showHeldCase swap the shift icon on the live key.
         */
        fun setIcon(id: Int) {
            icon = context.getDrawable(id)?.mutate()?.also { it.setTint(KeyboardThemeRenderer.labelColor(context, keyTextColor)) }
            invalidate()
        }

        /**
         * Draws the icon centred at ICON_SIZE but no larger than the key minus 6dp, then the space
         * mark, then the hint.
         */
        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)
            icon?.let { drawable ->
                val size = ICON_SIZE.dp.coerceAtMost(minOf(width - 6.dp, height - 6.dp)).coerceAtLeast(0)
                val x = (width - size) / 2; val y = (height - size) / 2
                drawable.setBounds(x, y, x + size, y + size)
                drawable.draw(canvas)
            }
            // Only the space key draws the language mark in its bottom-right corner.
            if (kind == "SPACE") {
                annotationPaint.textSize = HINT_SIZE * resources.displayMetrics.scaledDensity
                canvas.drawText(if (chinese) "" else "", (width - SPACE_HINT_RIGHT.dp).toFloat(), (height - SPACE_HINT_BOTTOM.dp).toFloat(), annotationPaint)
            }
            // The hint is drawn near the top-right at 10sp, shrunk to fit the key width less 8dp.
            // Example: 78px of room and a 100px hint scale the text by 0.78.
            hint?.let { value -> annotationPaint.textSize = 10f * resources.displayMetrics.scaledDensity; if (annotationPaint.measureText(value) > width - 8.dp && width > 8.dp) annotationPaint.textSize *= (width - 8.dp) / annotationPaint.measureText(value); canvas.drawText(value, (width - 4.dp).toFloat(), 11f * resources.displayMetrics.scaledDensity, annotationPaint) }
        }
    }

    companion object {
        /**
         * Keys styled as function keys and given the function text size.
         */
        private val FUNCTION_KEYS = setOf("SHIFT", "DEL", "123", "", "#+=", "LANG", "", "ENTER", "", "", "", "", "", "CLEAR", "VOICE", "CLIP", "PHRASE", "MENU", "CURSOR")
        /** Keys styled as function keys on the nine-key letters page. */
        private val NINE_PUNCTUATION = setOf("", "", "", "", "", "@", "0", ".", ",", "?", "!")
        /**
         * Ten defaults fill the quick row after recent history.
         */
        private val DEFAULT_QUICK_EMOJI = listOf("", "", "", "", "", "", "", "", "", "")
    }
}
