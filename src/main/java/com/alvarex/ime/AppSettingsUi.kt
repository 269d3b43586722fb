/*
 * Builds a grouped settings screen in code by appending views to the given vertical `content`
 * layout: section headers, rounded cards of rows with hairline separators, notes, sliders and a
 * navigation bar whose title fades in as the page scrolls. Every row builder makes its view and
 * then passes it to `row()`, which opens a card on first use and keeps adding to it. `section()`
 * and `gap()` close the card by clearing `card` and `footerStart`. A note written while no card is
 * open records an insertion index, so the next card lands above that note. Callers must therefore
 * emit headers, notes and rows in display order.
 */
package com.alvarex.ime

import android.app.Activity
import android.content.res.ColorStateList
import android.os.Build
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import kotlin.math.round

/**
 * `picker`, when given, replaces the built-in dialog used by `choice`. It receives the title, the
 * values, the current index and a callback to run with the picked index.
 */
class AppSettingsUi(
    val activity: Activity,
    val content: LinearLayout,
    val palette: AlvarexDesign,
    private val picker: ((String, List<String>, Int, (Int) -> Unit) -> Unit)? = null
) {
    private val density: Float
        get() = palette.density

    /**
     * Counts headers emitted so far; only a first header on an empty `content` gets the reduced
     * top padding.
     */
    private var sections = 0
    /**
     * Card currently receiving rows; null means the next `row()` call creates a new card.
     */
    private var card: LinearLayout? = null
    /**
     * Child index in `content` where the next card is inserted; set by the first note written
     * while no card is open.
     */
    private var footerStart: Int? = null

    /**
     * Rounds half up. At density 2.75, `dp(46)` is 126.5 + 0.5, which truncates to 127.
     */
    fun dp(value: Int) = (value * density + .5f).toInt()
    private fun dpf(value: Float) = (value * density + .5f).toInt()

    fun label(
        value: String,
        size: Float = 16f,
        color: Int = palette.appText,
        bold: Boolean = false
    ) = TextView(activity).apply {
        // Font padding is turned off so the explicit padding alone sets the vertical spacing.
        text = value; textSize = size; setTextColor(color); includeFontPadding = false
        if (bold) typeface = palette.appSemibold()
    }

    fun section(title: String) {
        // Closing the open card makes rows added after this header start a new card below it.
        card = null
        footerStart = null
        content.addView(label(title, AppTokens.SECTION, palette.appSecondary).apply {
            setPadding(dp(16), dp(if (sections == 0 && content.childCount == 0) 4 else AppTokens.SECTION_TOP), dp(16), dp(AppTokens.SECTION_BOTTOM))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
        })
        sections++
    }

    /** Notes added while no group is open mark where the next group is inserted. */
    fun note(value: String) = label(value, AppTokens.FOOTNOTE, palette.appSecondary).apply {
        // Only the first note in a run records the index. If `content` holds 3 children, the note
        // goes in at index 3, and a later card is inserted at 3, pushing the note to 4.
        if (card == null && footerStart == null) {
            footerStart = content.childCount
        }
        setPadding(dp(16), dp(AppTokens.FOOTER_TOP), dp(16), dp(4))
        setLineSpacing(dp(2).toFloat(), 1f)
    }.also(content::addView)

    fun row(view: View, separatorInset: Int = 16): View {
        // Reuses the open card, or creates one and inserts it at `footerStart` (above pending
        // notes) or at the end.
        val group = card ?: LinearLayout(activity).also {
            it.orientation = LinearLayout.VERTICAL
            it.tag = "app-setting-group"
            it.background = palette.shape(palette.appSurface, AppTokens.RADIUS)
            it.clipToOutline = true
            content.addView(
                it,
                footerStart ?: content.childCount,
                LinearLayout.LayoutParams(-1, -2)
            )
            card = it
        }
        // Separators go only between rows, never before the first one, and are indented from the
        // start by `separatorInset` dp.
        if (group.childCount > 0) {
            group.addView(View(activity).apply {
                setBackgroundColor(palette.appSeparator)
            }, LinearLayout.LayoutParams(-1, palette.hairline()).apply { marginStart = dp(separatorInset) })
        }
        group.addView(view, LinearLayout.LayoutParams(-1, -2))
        return view
    }

    /**
     * Closes the open group and adds a 24dp spacer, so the next row starts a fresh card after the
     * spacer.
     */
    fun gap() {
        card = null
        footerStart = null
        content.addView(View(activity), LinearLayout.LayoutParams(-1, dp(AppTokens.GROUP_GAP)))
    }

    private fun chevron() = ImageView(activity).apply {
        setImageResource(R.drawable.ic_app_chevron)
        imageTintList = ColorStateList.valueOf(palette.appTertiary)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    private fun icon(res: Int) = ImageView(activity).apply {
        setImageResource(res)
        imageTintList = ColorStateList.valueOf(palette.appIcon)
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun action(
        title: String,
        enabled: Boolean = true,
        dangerous: Boolean = false,
        action: () -> Unit
    ) = Button(activity).apply {
        text = title
        palette.styleAppRowAction(this, dangerous)
        isEnabled = enabled
        setOnClickListener { action() }
    }.also { row(it) }

    /**
     * The title takes all leftover width through weight 1, and the value is right-aligned and
     * capped at 200dp. A chevron, ripple and click handling are added only when `action` is
     * non-null.
     */
    fun value(
        title: String,
        value: String,
        iconRes: Int = 0,
        action: (() -> Unit)? = null
    ) = LinearLayout(activity).apply {
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(AppTokens.ROW)
        setPadding(dp(16), dp(10), dp(16), dp(10))
        if (iconRes != 0) addView(icon(iconRes), LinearLayout.LayoutParams(dp(AppTokens.ICON), dp(AppTokens.ICON)).apply {
            marginEnd = dp(AppTokens.ICON_GAP)
        })
        addView(
            label(title),
            LinearLayout.LayoutParams(0, -2, 1f)
        )
        addView(label(value, 16f, palette.appSecondary).apply {
            gravity = Gravity.END
            maxWidth = dp(AppTokens.VALUE_MAX)
            setPadding(dp(8), 0, 0, 0)
        })
        if (action != null) {
            addView(chevron(), LinearLayout.LayoutParams(dp(AppTokens.CHEVRON_SIZE), dp(AppTokens.CHEVRON_SIZE)).apply { marginStart = dp(4) })
            background = palette.appRowRipple()
            isFocusable = true
            isClickable = true
            setOnClickListener { action() }
        }
    }.also {
        // With an icon, 16dp padding plus the 22dp icon plus its 12dp margin gives 50, so the
        // separator lines up with the title text.
        row(it, if (iconRes == 0) 16 else 50)
    }

    fun link(title: String, iconRes: Int, value: String = "", action: () -> Unit) =
        value(title, value, iconRes, action)

    fun toggle(
        title: String,
        checked: Boolean,
        enabled: Boolean = true,
        change: (Boolean) -> Unit
    ) = Switch(activity).apply {
        text = title
        textSize = 16f
        setTextColor(palette.appText)
        minimumHeight = dp(AppTokens.ROW)
        setPadding(dp(16), dp(10), dp(16), dp(10))
        background = null
        palette.styleAppSwitch(this)
        // `isChecked` is set before the listener is attached, so the initial state does not call
        // `change`.
        isChecked = checked
        isEnabled = enabled
        alpha = if (enabled) 1f else AppTokens.DISABLED_ALPHA
        setOnCheckedChangeListener { _, value -> change(value) }
    }.also { row(it) }

    fun choice(
        title: String,
        values: List<String>,
        selected: Int,
        enabled: Boolean = true,
        change: (Int) -> Unit
    ) {
        // `values` must be non-empty: `coerceIn` on an empty range throws, and `values[current]`
        // needs an element.
        var current = selected.coerceIn(values.indices)
        // `lateinit` lets the click lambda refer to the row that `value()` is still building.
        lateinit var row: LinearLayout
        row = value(title, values[current]) {
            // Child 1 is the value label because no icon is passed, so the title sits at 0.
            // `current` is updated so the next picker opens on the latest choice.
            val applySelection: (Int) -> Unit = {
                current = it
                (row.getChildAt(1) as TextView).text = values[it]
                change(it)
            }
            // Uses the custom picker when present; otherwise a single-choice dialog that dismisses
            // itself on selection.
            picker?.invoke(title, values, current, applySelection) ?: run {
                settingsDialog(activity)
                    .setTitle(title)
                    .setSingleChoiceItems(values.toTypedArray(), current) { dialog, checkedIndex ->
                        dialog.dismiss()
                        applySelection(checkedIndex)
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
        }
        // Clearing `isClickable` stops the click action when disabled; the half alpha only signals
        // the state.
        row.isEnabled = enabled
        row.isClickable = enabled
        row.alpha = if (enabled) 1f else AppTokens.DISABLED_ALPHA
    }

    fun option(title: String, selected: Boolean, choose: () -> Unit) =
        LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(AppTokens.ROW)
            setPadding(dp(16), dp(10), dp(16), dp(10))
            addView(
                label(title),
                LinearLayout.LayoutParams(0, -2, 1f)
            )
            // INVISIBLE rather than GONE keeps the check's 22dp slot, so titles in selected and
            // unselected rows stay the same width.
            addView(ImageView(activity).apply {
                setImageResource(R.drawable.ic_app_check)
                imageTintList = ColorStateList.valueOf(palette.appAccent)
                visibility = if (selected) View.VISIBLE else View.INVISIBLE
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }, LinearLayout.LayoutParams(dp(AppTokens.ICON), dp(AppTokens.ICON)))
            isSelected = selected
            contentDescription = title + if (selected) "，已选择" else ""
            background = palette.appRowRipple()
            isFocusable = true
            isClickable = true
            setOnClickListener { choose() }
        }.also { row(it) }

    /**
     * A `max` up to 1.25 is treated as a fraction and shown as a percent (0.85 gives "85%");
     * otherwise the value is rounded to an integer (17.6 gives "18").
     */
    private fun sliderFormat(max: Float, value: Float) =
        if (max <= 1.25f) "${round(value * 100).toInt()}%" else "${round(value).toInt()}"

    fun slider(
        title: String,
        value: Float,
        min: Float,
        max: Float,
        steps: Int,
        onChange: (Float) -> Unit
    ) {
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(4))
            val valueLabel = label(sliderFormat(max, value), AppTokens.SLIDER_VALUE, palette.appSecondary).apply {
                fontFeatureSettings = "tnum"
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            addView(LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    label(title),
                    LinearLayout.LayoutParams(0, -2, 1f)
                )
                addView(valueLabel)
            })
            val slider = palette.appSlider(activity).apply {
                contentDescription = title
                this.max = steps
                // The value maps onto `steps` integer positions. With min 0.5, max 1.5, steps 10
                // and value 0.8, progress is 3, and `mapped` turns 3 back into 0.8.
                progress = round((value - min) / (max - min) * steps).toInt().coerceIn(0, steps)
            }
            // During a touch drag the latest value is held in `pendingChange`, and `onChange` runs
            // once on release. User changes outside a drag, such as keyboard steps, call it at
            // once. The label always updates live.
            var dragging = false
            var pendingChange: Float? = null
            slider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Ignores progress changes made by code, such as the initial setup.
                    if (!fromUser) return
                    val mapped = min + (max - min) * progress / steps
                    valueLabel.text = sliderFormat(max, mapped)
                    if (dragging) pendingChange = mapped else onChange(mapped)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    dragging = true
                }
                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    dragging = false
                    pendingChange?.let(onChange); pendingChange = null
                }
            })
            addView(slider, LinearLayout.LayoutParams(-1, dp(44)))
            row(this)
        }
    }

    /**
     * Holds the bar, its small title and its bottom hairline so a scroll position can drive their
     * visibility.
     */
    class NavigationBar(
        val view: FrameLayout,
        val title: TextView,
        private val hairline: View
    ) {
        fun bind(scroll: ScrollView, large: TextView?) {
            // When a large title exists, the small title starts hidden and appears only through
            // `update`.
            title.alpha = if (large == null) 1f else 0f
            scroll.setOnScrollChangeListener { _, _, y, _, _ -> update(y, large) }
        }

        fun update(y: Int, large: TextView?) {
            // The hairline shows as soon as content has scrolled at all.
            hairline.alpha = if (y > 0) 1f else 0f
            large?.let {
                // The small title fades in from 45% of the way down the large title to its bottom,
                // and the large title fades out in step. With top 0 and height 100, y = 72.5 gives
                // 0.5. `coerceAtLeast(1f)` prevents division by zero before layout.
                val start = it.top + it.height * .45f
                val end = (it.top + it.height).toFloat()
                title.alpha = ((y - start) / (end - start).coerceAtLeast(1f)).coerceIn(0f, 1f)
                it.alpha = 1f - title.alpha
            }
        }
    }

    /**
     * Added straight to `content`, so it does not affect `card` or `footerStart`.
     */
    fun largeTitle(title: String) = label(title, AppTokens.LARGE_TITLE, bold = true).apply {
        setPadding(dp(4), dp(4), 0, dp(12))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isAccessibilityHeading = true
    }.also(content::addView)

    fun navigationBar(title: String, parent: String?, back: (() -> Unit)?): NavigationBar {
        // The 96dp margins on each side keep a centered title clear of the back button. On a root
        // screen (null `parent`) the title is excluded from accessibility.
        val titleView = label(title, AppTokens.NAV_TITLE, bold = true).apply {
            gravity = Gravity.CENTER
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            importantForAccessibility = if (parent == null) View.IMPORTANT_FOR_ACCESSIBILITY_NO
            else View.IMPORTANT_FOR_ACCESSIBILITY_YES
        }
        val bar = FrameLayout(activity).apply {
            setBackgroundColor(palette.appBackground)
            addView(titleView, FrameLayout.LayoutParams(-2, -1, Gravity.CENTER).apply {
                marginStart = dp(AppTokens.NAV_TITLE_INSET); marginEnd = dp(AppTokens.NAV_TITLE_INSET)
            })
            // A back button appears only when both a parent name and a callback are given. Its two
            // children are hidden from accessibility so it is read as a single "返回" + parent
            // label.
            if (parent != null && back != null) {
                addView(LinearLayout(activity).apply {
                    gravity = Gravity.CENTER_VERTICAL
                    contentDescription = "返回$parent"
                    isFocusable = true
                    isClickable = true
                    background = palette.appRowRipple()
                    setPadding(dp(4), 0, dp(8), 0)
                    addView(ImageView(activity).apply {
                        setImageResource(R.drawable.ic_app_back_chevron)
                        imageTintList = ColorStateList.valueOf(palette.appAccent)
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }, LinearLayout.LayoutParams(dp(AppTokens.BACK_ICON), dp(AppTokens.BACK_ICON)))
                    addView(label(parent, AppTokens.NAV_BACK, palette.appAccent).apply {
                        maxLines = 1
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    })
                    setOnClickListener { back() }
                }, FrameLayout.LayoutParams(-2, -1, Gravity.CENTER_VERTICAL or Gravity.START).apply {
                    marginStart = dp(4)
                })
            }
        }
        // The hairline starts fully transparent; `NavigationBar.update` reveals it.
        val line = View(activity).apply {
            setBackgroundColor(palette.appSeparator)
            alpha = 0f
        }
        bar.addView(line, FrameLayout.LayoutParams(-1, palette.hairline(), Gravity.BOTTOM))
        return NavigationBar(bar, titleView, line)
    }

    /**
     * Returns only the view, so no scroll binding is set up, and the hairline and title fade are
     * never driven.
     */
    fun toolbar(title: String, parent: String, back: () -> Unit) =
        navigationBar(title, parent, back).view
}
