/*
 * Builds the app's look in code: a night-mode override for the saved theme, system-bar padding, a
 * dialog builder that restyles its dialog on show, and the AlvarexDesign class that turns a dark
 * flag and a density into colours, drawables, styled widgets, hand-drawn sliders, a popup menu, an
 * in-window toast and press and entry animations. AlvarexDesign fixes every colour at
 * construction, so a change of night mode or density needs a new instance. It keeps two styling
 * families side by side: the "app" members read AppTokens, and the others use colours written
 * inline. Keyboard drawables are handed to a KeyboardMaterial built with the same dark and density
 * values.
 */
package com.alvarex.ime

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.StateListAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.animation.PathInterpolator
import android.widget.Button
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import kotlin.math.max

/**
 * The configuration that applies the app theme saved under "appearance"/"theme", for
 * attachBaseContext (ContextThemeWrapper rejects it once resources have been fetched). Only
 * "light" or "dark" force a night mode; a missing or other value gives null and follows the system.
 */
fun appThemeOverride(base: Context): Configuration? {
    val mask = when (base.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("theme", null)) {
        "light" -> Configuration.UI_MODE_NIGHT_NO
        "dark" -> Configuration.UI_MODE_NIGHT_YES
        else -> return null
    }
    // A blank Configuration leaves every other field unset, so only the night bits of uiMode carry
    // a value; the UI mode type bits stay zero.
    return Configuration().apply { uiMode = mask }
}

/**
 * Pads [view] by the system bars and display cutout so content stays clear of them. The insets
 * are returned unconsumed.
 */
fun padForSystemBars(view: View) = view.setOnApplyWindowInsetsListener { v, insets ->
    if (Build.VERSION.SDK_INT >= 30) {
        // On API 30 and later the typed insets cover the system bars and the display cutout
        // together; the padding replaces any padding the view already had.
        val bars = insets.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
        v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
    } else {
        // Before API 30 the system window insets are used, with no separate cutout request.
        @Suppress("DEPRECATION")
        v.setPadding(insets.systemWindowInsetLeft, insets.systemWindowInsetTop, insets.systemWindowInsetRight, insets.systemWindowInsetBottom)
    }
    insets
}

/**
 * The returned Builder restyles its dialog every time the dialog is shown; dangerous only changes
 * the positive button, and only while that button is visible.
 */
fun settingsDialog(
    activity: Activity,
    dangerous: Boolean = false,
): AlertDialog.Builder {
    // Chooses the platform Material alert theme from the activity's night bits at call time, so
    // UI_MODE_NIGHT_YES gives Theme_Material_Dialog_Alert and any other value gives the light
    // variant.
    val theme =
        if (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        ) {
            android.R.style.Theme_Material_Dialog_Alert
        } else {
            android.R.style.Theme_Material_Light_Dialog_Alert
        }
    // The anonymous subclass lets create() attach the styling, so every dialog this builder makes
    // is styled the same way.
    return object : AlertDialog.Builder(activity, theme) {
        override fun create(): AlertDialog {
            val alert = super.create()
            // Density and night mode are read again inside the listener, so a dialog that is shown
            // again picks up the values current at that moment.
            alert.setOnShowListener { _ ->
                val density = activity.resources.displayMetrics.density
                val dark = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
                // A fresh AlvarexDesign is built on each show, because its colours are fixed when
                // it is constructed.
                val design = AlvarexDesign(dark, density)
                alert.window?.setDimAmount(AppTokens.DIALOG_DIM)
                // The rounded surface is inset 16dp on every side inside the window; at density
                // 2.0 that is 32px of transparent margin around the visible dialog.
                val inset = (16f * density).toInt()
                alert.window?.setBackgroundDrawable(InsetDrawable(design.shape(design.appSurface, AppTokens.DIALOG_RADIUS), inset))
                val metrics = activity.resources.displayMetrics
                // The width is the smaller of the screen width and DIALOG_MAX dp; on a 1080px-wide
                // screen at density 3 the cap is DIALOG_MAX × 3 px, and the narrower of the two
                // wins.
                val width = minOf(metrics.widthPixels, (AppTokens.DIALOG_MAX * density).toInt())
                alert.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
                // Walks the whole decor tree, so title, message and list rows all get the design's
                // text colours.
                alert.window?.decorView?.let { styleViews(design, it) }
                // Buttons that exist but are hidden are skipped; a visible positive button becomes
                // the primary style, and it becomes the danger style only when dangerous is set.
                for (which in intArrayOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL)) {
                    alert.getButton(which)?.let { button ->
                        if (button.visibility == android.view.View.VISIBLE) {
                            val positive = which == DialogInterface.BUTTON_POSITIVE
                            design.styleAppButton(button, positive, positive && dangerous)
                        }
                    }
                }
            }
            return alert
        }

        /**
         * Depth-first recolouring of a view tree. EditText is tested before TextView because
         * EditText is a TextView and would otherwise only get a text colour and not the field
         * styling.
         */
        private fun styleViews(
            design: AlvarexDesign,
            view: android.view.View,
        ) {
            when (view) {
                is EditText -> design.styleAppField(view)
                is TextView -> {
                    view.setTextColor(design.appText)
                    // Check marks on choice rows take the accent tint instead of the theme's
                    // default.
                    if (view is CheckedTextView) view.checkMarkTintList = ColorStateList.valueOf(design.appAccent)
                }
            }
            // Recursion reaches every descendant, however deeply nested.
            if (view is ViewGroup) for (index in 0 until view.childCount) styleViews(design, view.getChildAt(index))
        }

        /**
         * show() goes through the overridden create(), so the show listener is always attached
         * before the dialog appears.
         */
        override fun show(): AlertDialog = create().apply { show() }
    }
}

/**
 * Colour and drawable factory for one night mode and one screen density. Every dp value is
 * multiplied by density and usually truncated to whole pixels.
 */
class AlvarexDesign(
    val dark: Boolean,
    val density: Float,
) {
    /**
     * primary is the same in both modes; the other inline colours switch on dark.
     */
    val primary = 0xFF3878D8.toInt()
    val accent = if (dark) 0xFF9FC1F4.toInt() else 0xFF326CC2.toInt()
    val background = if (dark) 0xFF1C2027.toInt() else 0xFFF5F6F7.toInt()
    val surface = if (dark) 0xFF262B34.toInt() else 0xFFFFFFFF.toInt()
    val navigation = if (dark) 0xFF262B34.toInt() else 0xFFFAFAFA.toInt()
    val text = if (dark) 0xFFE8EBF1.toInt() else 0xFF222222.toInt()
    val secondary = if (dark) 0xFFB7C0CD.toInt() else 0xFF626A76.toInt()
    val border = if (dark) 0xFF3C4553.toInt() else 0xFFE5E5E5.toInt()
    val selected = if (dark) 0xFF333B47.toInt() else 0xFFEFF1F3.toInt()
    val active = if (dark) 0xFF2E3D55.toInt() else 0xFFEAF2FF.toInt()
    val focus = if (dark) 0xFF9AA3B0.toInt() else 0xFF5F6670.toInt()
    /**
     * Translucent black: alpha 0x66 in dark mode against 0x14 in light mode, so shadows stay
     * visible on dark surfaces.
     */
    val floatingShadow = if (dark) 0x66000000.toInt() else 0x14000000.toInt()
    /**
     * Private colours used only by styleButton (muted), styleSwitch and slider (controlBlue).
     */
    private val controlBlue = if (dark) 0xFF2F6AC4.toInt() else 0xFF3878D8.toInt()
    private val muted = if (dark) 0xFF9DA9B9.toInt() else 0xFF888888.toInt()
    /**
     * The "app" palette comes from AppTokens, except in light mode, where appSurface and
     * appInputFill are plain opaque white.
     */
    val appAccent = if (dark) AppTokens.BLUE_DARK else AppTokens.BLUE
    val appFill = if (dark) AppTokens.BLUE_FILL_DARK else AppTokens.BLUE
    val appBackground = if (dark) AppTokens.BACKGROUND_DARK else AppTokens.BACKGROUND_LIGHT
    val appSurface = if (dark) AppTokens.SURFACE_DARK else 0xFFFFFFFF.toInt()
    val appInputFill = if (dark) AppTokens.INPUT_DARK else 0xFFFFFFFF.toInt()
    val appText = if (dark) AppTokens.TEXT_DARK else AppTokens.TEXT_LIGHT
    val appSecondary = if (dark) AppTokens.SECONDARY_DARK else AppTokens.SECONDARY_LIGHT
    val appTertiary = if (dark) AppTokens.TERTIARY_DARK else AppTokens.TERTIARY_LIGHT
    val appBorder = if (dark) AppTokens.BORDER_DARK else AppTokens.BORDER_LIGHT
    /**
     * In dark mode the separator uses the border token, so separators and borders look the same
     * there.
     */
    val appSeparator = if (dark) AppTokens.BORDER_DARK else AppTokens.SEPARATOR_LIGHT
    val appIcon = if (dark) AppTokens.ICON_DARK else AppTokens.ICON_LIGHT
    val appActive = if (dark) AppTokens.ACTIVE_DARK else AppTokens.ACTIVE_LIGHT
    val appFocus = if (dark) AppTokens.FOCUS_DARK else AppTokens.FOCUS_LIGHT
    val appDanger = if (dark) AppTokens.DANGER_TEXT_DARK else AppTokens.DANGER_TEXT

    /**
     * Half a dp rounded to the nearest pixel, at least 1: density 1.0 gives 1, 2.0 gives 1 (1.5
     * truncates to 1), 3.0 gives 2 (2.0).
     */
    fun hairline(): Int = max(1, (density * 0.5f + 0.5f).toInt())

    /**
     * On API 28 and later this is weight 600; older systems fall back to the sans-serif-medium
     * family, so there semibold and medium look the same.
     */
    fun appSemibold(): Typeface =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            Typeface.create(Typeface.DEFAULT, 600, false)
        } else {
            Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }

    private fun appMedium(): Typeface =
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            Typeface.create(Typeface.DEFAULT, 500, false)
        } else {
            Typeface.create("sans-serif-medium", Typeface.NORMAL)
        }

    /**
     * StateListDrawable uses the first state set that matches, so the focused shape has to come
     * before the empty set, which matches every state.
     */
    fun appInput(): Drawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), shape(appInputFill, AppTokens.INPUT_RADIUS).apply {
            // 1.5dp is rounded with rint, which rounds halves to even: density 1.0 gives rint(1.5)
            // = 2px, density 2.0 gives 3px, and 0.75 gives 1px.
            val focusStroke = java.lang.Math.rint((1.5f * density).toDouble()).toFloat().toInt()
            setStroke(focusStroke.coerceAtLeast(1), appFocus)
        })
        // When not focused, the field shows a hairline border in appBorder.
        addState(intArrayOf(), shape(appInputFill, AppTokens.INPUT_RADIUS).apply { setStroke(hairline(), appBorder) })
    }

    /**
     * The white GradientDrawable is only a mask that limits the ripple to the view's bounds; the
     * ripple colour is 0x1F white in dark mode and 0x14 black in light mode.
     */
    fun appRowRipple(): Drawable = RippleDrawable(
        ColorStateList.valueOf(if (dark) 0x1FFFFFFF else 0x14000000),
        null,
        GradientDrawable().apply { setColor(Color.WHITE) },
    )

    /**
     * Turns a Button into a flat, start-aligned row action: no state animator, no elevation, no
     * caps, and a ripple that is invisible at rest.
     */
    fun styleAppRowAction(view: Button, dangerous: Boolean = false) {
        view.stateListAnimator = null
        view.elevation = 0f
        view.isAllCaps = false
        view.letterSpacing = 0f
        // A Button has two separate minimums, View's minimumWidth and TextView's setMinWidth, so
        // both are cleared, and both minimum heights are set below.
        view.minimumWidth = 0
        view.setMinWidth(0)
        // The row height is ROW dp, truncated to pixels.
        view.minimumHeight = (AppTokens.ROW * density).toInt()
        view.setMinHeight(view.minimumHeight)
        view.textSize = 16f
        view.typeface = Typeface.DEFAULT
        view.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        // The disabled entry comes first, because the empty state set would otherwise match
        // disabled rows too; enabled rows use appDanger when dangerous and appAccent otherwise.
        view.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(appTertiary, if (dangerous) appDanger else appAccent),
            ),
        )
        view.background = appRowRipple()
        // Padding is 16dp horizontal and 10dp vertical; at density 2.0 that is 32px and 20px.
        val horizontal = (16f * density).toInt()
        val vertical = (10f * density).toInt()
        view.setPadding(horizontal, vertical, horizontal, vertical)
    }

    /**
     * There are three backgrounds: dangerous primary, primary, and the plain style, which is also
     * used for a dangerous non-primary button; dangerous on its own only changes the text colour.
     */
    fun styleAppButton(view: Button, primary: Boolean, dangerous: Boolean = false) {
        view.isAllCaps = false
        view.letterSpacing = 0f
        view.minimumWidth = 0
        view.setMinWidth(0)
        // BUTTON_HEIGHT dp sets both minimum heights, because the vertical padding is set to zero
        // further down.
        view.minimumHeight = (AppTokens.BUTTON_HEIGHT * density).toInt()
        view.setMinHeight(view.minimumHeight)
        view.textSize = AppTokens.BUTTON_TEXT
        view.typeface = appMedium()
        // One pixel per whole dp, at least 1: density 2.75 gives 2px and 0.75 gives 1px.
        val strokeWidth = density.toInt().coerceAtLeast(1)
        val background = when {
            // When disabled, the danger fill is drawn at alpha 128, about half opacity; when
            // pressed, a flat pressed red; at rest, a gradient whose top is 6% closer to white.
            dangerous && primary -> StateListDrawable().apply {
                addState(
                    intArrayOf(-android.R.attr.state_enabled),
                    shape(AppTokens.DANGER_FILL, AppTokens.BUTTON_RADIUS).apply { alpha = 128 },
                )
                addState(intArrayOf(android.R.attr.state_pressed), shape(AppTokens.DANGER_PRESSED, AppTokens.BUTTON_RADIUS))
                addState(intArrayOf(), filledShape(AppTokens.BUTTON_RADIUS, AppTokens.DANGER_FILL, AppTokens.DANGER_PRESSED, 0.06f))
            }
            // The primary button's gradient top is whitened by 4% in dark mode and 10% in light
            // mode.
            primary -> StateListDrawable().apply {
                val fill = appFill
                val stroke = if (dark) AppTokens.BLUE_STROKE_DARK else AppTokens.BLUE_STROKE
                addState(
                    intArrayOf(-android.R.attr.state_enabled),
                    shape(if (dark) AppTokens.BLUE_DISABLED_DARK else AppTokens.BLUE_DISABLED, AppTokens.BUTTON_RADIUS),
                )
                // In dark mode the pressed fill reuses the stroke colour, so the border and the
                // fill merge while pressed.
                addState(
                    intArrayOf(android.R.attr.state_pressed),
                    shape(if (dark) stroke else AppTokens.BLUE_PRESSED, AppTokens.BUTTON_RADIUS).apply {
                        setStroke(strokeWidth, stroke)
                    },
                )
                addState(
                    intArrayOf(),
                    filledShape(AppTokens.BUTTON_RADIUS, fill, stroke, if (dark) 0.04f else 0.10f),
                )
            }
            else -> StateListDrawable().apply {
                // The plain button has no disabled entry, so a disabled plain button keeps its
                // normal fill and only its text colour changes.
                val fill = if (dark) 0xFF303743.toInt() else 0xFFFFFFFF.toInt()
                addState(intArrayOf(android.R.attr.state_pressed), shape(if (dark) AppTokens.SURFACE_DARK else AppTokens.PRESSED_LIGHT, AppTokens.BUTTON_RADIUS).apply { setStroke(strokeWidth, appBorder) })
                addState(intArrayOf(), shape(fill, AppTokens.BUTTON_RADIUS).apply { setStroke(strokeWidth, appBorder) })
            }
        }
        view.background = background
        // Primary text is white even when dangerous, so appDanger only colours text on plain
        // buttons.
        val textColor = when {
            primary -> 0xFFFFFFFF.toInt()
            dangerous -> appDanger
            else -> appText
        }
        // A disabled primary button keeps white text on its disabled fill; other disabled buttons
        // switch to appTertiary.
        view.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(if (primary) 0xFFFFFFFF.toInt() else appTertiary, textColor),
            ),
        )
        val horizontal = (16f * density).toInt()
        // Vertical padding is zero; the height comes only from the minimum height set above.
        view.setPadding(horizontal, 0, horizontal, 0)
        view.elevation = 0f
        // Shadow colours can only be set on API 28 and later; older systems keep their default
        // shadow colours.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val shadow = if (dark) 0x59000000 else 0x0F000000
            view.outlineAmbientShadowColor = shadow
            view.outlineSpotShadowColor = shadow
        }
        // Checked once, when styling is applied: with animator duration scale at zero no animator
        // is set at all. Otherwise a press moves the button down 1dp (density px) over 75ms, and a
        // disabled button snaps to no offset and no elevation.
        view.stateListAnimator = when {
            !ValueAnimator.areAnimatorsEnabled() -> null
            else -> StateListAnimator().apply {
                addState(intArrayOf(-android.R.attr.state_enabled), stateAnimator(view, 0f, 0f, 0L))
                addState(
                    intArrayOf(android.R.attr.state_pressed),
                    stateAnimator(view, density, 0f, 75L),
                )
                addState(
                    intArrayOf(),
                    stateAnimator(
                        view,
                        0f,
                        when {
                            // The resting elevation is 1dp for primary buttons and for plain
                            // buttons in light mode, and 0 for plain buttons in dark mode, reached
                            // over 160ms; this is the elevation that replaces the 0 set above.
                            primary -> density
                            dark -> 0f
                            else -> density
                        },
                        160L,
                    ),
                )
            }
        }
    }

    // Vertical gradient from a lightened tint of the fill down to the fill itself.
    private fun filledShape(
        radius: Int,
        fill: Int,
        stroke: Int,
        highlight: Float,
    ): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(mixWithWhite(fill, highlight), fill),
    ).apply {
        // The corner radius is in dp; the border is a hairline in the given stroke colour.
        cornerRadius = radius * density
        setStroke(hairline(), stroke)
    }

    /**
     * Each channel moves toward 255 by the given fraction and is truncated; a channel of 56 with
     * amount 0.10 becomes 56 + 199 × 0.10 = 75.9, so 75. Alpha is dropped, so the result is
     * opaque.
     */
    private fun mixWithWhite(color: Int, amount: Float): Int = Color.rgb(
        (Color.red(color) + (255 - Color.red(color)) * amount).toInt(),
        (Color.green(color) + (255 - Color.green(color)) * amount).toInt(),
        (Color.blue(color) + (255 - Color.blue(color)) * amount).toInt(),
    )

    /**
     * Each ObjectAnimator has one target value, so it starts from the view's current translation
     * and elevation; both animations share one duration.
     */
    private fun stateAnimator(
        view: Button,
        translationY: Float,
        elevation: Float,
        duration: Long,
    ): AnimatorSet = AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, translationY),
            ObjectAnimator.ofFloat(view, "elevation", elevation),
        )
        setDuration(duration)
    }

    /**
     * Gives an EditText the app field look: a state-based border, text and hint colours, 16sp text
     * and 12dp by 8dp padding.
     */
    fun styleAppField(view: EditText) {
        view.background = appInput()
        // Clearing the tint keeps the platform's background tint from recolouring the custom
        // drawable.
        view.backgroundTintList = null
        view.setTextColor(appText)
        view.setHintTextColor(appTertiary)
        view.textSize = 16f
        view.setPadding((12f * density).toInt(), (8f * density).toInt(), (12f * density).toInt(), (8f * density).toInt())
        // Only View's minimum height is set here; TextView's own minimum height is not changed.
        view.minimumHeight = (AppTokens.FIELD * density).toInt()
    }

    /**
     * Clears all three tint lists so the switch shows the drawables' own colours.
     */
    fun styleAppSwitch(view: Switch) {
        view.splitTrack = false
        view.showText = false
        view.thumbTintList = null
        view.trackTintList = null
        view.buttonTintList = null
        val offTrack = if (dark) AppTokens.SWITCH_OFF_DARK else AppTokens.SWITCH_OFF_LIGHT
        // The cross-fade between track states runs for 120ms only while animators are enabled.
        view.trackDrawable = StateListDrawable().apply {
            if (ValueAnimator.areAnimatorsEnabled()) {
                setEnterFadeDuration(120)
                setExitFadeDuration(120)
            }
            // Pressed and checked is listed before plain checked; a switch that is pressed while
            // off matches neither and shows the off track.
            addState(
                intArrayOf(android.R.attr.state_pressed, android.R.attr.state_checked),
                trackShape(if (dark) AppTokens.BLUE_STROKE_DARK else AppTokens.BLUE_PRESSED),
            )
            addState(
                intArrayOf(android.R.attr.state_checked),
                trackShape(appFill),
            )
            addState(intArrayOf(), trackShape(offTrack))
        }
        // A checked thumb is white with the light border in both modes; an unchecked thumb in dark
        // mode is SECONDARY_DARK, outlined in the off-track colour.
        view.thumbDrawable = StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_checked),
                controlShape(0xFFFFFFFF.toInt(), AppTokens.SWITCH_THUMB, AppTokens.SWITCH_THUMB, stroke = AppTokens.BORDER_LIGHT),
            )
            addState(
                intArrayOf(),
                controlShape(
                    if (dark) AppTokens.SECONDARY_DARK else 0xFFFFFFFF.toInt(),
                    AppTokens.SWITCH_THUMB,
                    AppTokens.SWITCH_THUMB,
                    stroke = if (dark) offTrack else AppTokens.BORDER_LIGHT,
                ),
            )
        }
        // The minimum switch width is SWITCH_WIDTH dp, and the gap to the label is 16dp.
        view.switchMinWidth = (AppTokens.SWITCH_WIDTH * density).toInt()
        view.switchPadding = (16f * density).toInt()
    }

    /**
     * A pill-shaped track with horizontal padding of CONTROL_INSET dp; Switch reads the track's
     * padding when it places the thumb, so this keeps the thumb inside the track's ends.
     */
    private fun trackShape(fill: Int): GradientDrawable = controlShape(fill, AppTokens.SWITCH_WIDTH, AppTokens.SWITCH_HEIGHT).apply {
        val inset = (AppTokens.CONTROL_INSET * density).toInt()
        setPadding(inset, 0, inset, 0)
    }

    /**
     * Fades the view in from transparent and raises it from 6dp lower over 220ms. With animators
     * disabled it returns before touching alpha, so the view stays fully visible.
     */
    fun appEnter(view: View) {
        if (!ValueAnimator.areAnimatorsEnabled()) return
        // Unlike enter(), this does not cancel an animation that is already running before it
        // resets the values.
        view.alpha = 0f
        view.translationY = 6f * density
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(220L)
            .setInterpolator(PathInterpolator(0.2f, 0.9f, 0.3f, 1f))
            .start()
    }

    /**
     * A SeekBar whose track is painted in onDraw instead of by a progress drawable; the framework
     * still draws only the thumb, through super.onDraw.
     */
    fun appSlider(context: Context): SeekBar = object : SeekBar(context) {
        private val brush = Paint(Paint.ANTI_ALIAS_FLAG)

        init {
            progressDrawable = null
            background = null
            tickMark = null
            thumbTintList = null
            thumb = controlShape(
                if (dark) AppTokens.TEXT_DARK else 0xFFFFFFFF.toInt(),
                16,
                16,
                stroke = if (dark) AppTokens.BORDER_DARK else AppTokens.BORDER_LIGHT,
            )
            // A thumb offset of half the thumb's width, with the same padding, puts the thumb's
            // centre exactly on the padding edge at 0 and at max.
            thumbOffset = thumb.intrinsicWidth / 2
            setPadding(thumbOffset, 0, thumbOffset, 0)
        }

        // Draws the full track in the border colour, the filled part up to the thumb, and a soft
        // shadow circle under the thumb, in that order, so that each layer covers the one before
        // it.
        override fun onDraw(canvas: Canvas) {
            val startX = paddingLeft.toFloat()
            val endX = (width - paddingRight).toFloat()
            val centerY = height / 2f
            // The track is SLIDER_TRACK dp thick, and a corner radius of half the thickness makes
            // its ends fully round.
            val radius = AppTokens.SLIDER_TRACK * density / 2f
            brush.color = if (dark) AppTokens.BORDER_DARK else AppTokens.BORDER_LIGHT
            canvas.drawRoundRect(startX, centerY - radius, endX, centerY + radius, radius, radius, brush)
            brush.color = appFill
            // Linear position: startX 24, endX 224, progress 25 and max 100 give 24 + 200 × 25 /
            // 100 = 74; coercing max to at least 1 avoids dividing by zero when max is 0.
            val progressX = startX + (endX - startX) * progress / max.coerceAtLeast(1)
            canvas.drawRoundRect(
                startX,
                centerY - radius,
                progressX,
                centerY + radius,
                radius,
                radius,
                brush,
            )
            // The 8dp shadow disc sits 1dp below the thumb's centre and is drawn before super, so
            // the thumb covers all of it except a thin lower edge.
            brush.color = if (dark) 0x59000000 else 0x0F000000
            canvas.drawCircle(progressX, centerY + density, 16f * density / 2f, brush)
            super.onDraw(canvas)
        }
    }

    /**
     * Field backgrounds from the inline palette: 8dp corners for inputs, 6dp for search.
     */
    fun input(): Drawable = field(8)

    fun searchInput(): Drawable = field(6)

    /**
     * Focused fields get a focus-coloured stroke of 1.5dp rounded with rint and at least 1px;
     * other fields get shape()'s border of one pixel per whole dp.
     */
    private fun field(radius: Int): Drawable = StateListDrawable().apply {
        val fill = if (dark) 0xFF303743.toInt() else 0xFFFFFFFF.toInt()
        addState(intArrayOf(android.R.attr.state_focused), shape(fill, radius).apply {
            val strokeWidth = java.lang.Math.rint((1.5f * density).toDouble()).toFloat().toInt()
            setStroke(strokeWidth.coerceAtLeast(1), focus)
        })
        addState(intArrayOf(), shape(fill, radius, stroke = border))
    }

    /**
     * An 8dp-wide scrollbar thumb; its intrinsic height is only 1px, so its length comes from the
     * bounds it is drawn in.
     */
    fun scrollbar(): Drawable =
        shape(if (dark) border else 0xFFC9CDD3.toInt(), 8).apply {
            setSize((8f * density).toInt(), 1)
        }

    /**
     * The white rounded mask keeps the ripple inside the given corner radius; when background is
     * null, only the ripple is drawn.
     */
    fun ripple(background: Drawable?, radius: Int = 8): RippleDrawable = RippleDrawable(
        ColorStateList.valueOf(if (dark) 0x27FFFFFF else 0x203878D8),
        background,
        shape(0xFFFFFFFF.toInt(), radius),
    )

    /**
     * Base factory: the radius is in dp, and a stroke is added only when a stroke colour is
     * passed.
     */
    fun shape(color: Int, radius: Int, stroke: Int? = null): GradientDrawable =
        GradientDrawable().apply {
            setColor(color)
            cornerRadius = radius * density
            // The stroke width is the whole-dp part of density, at least 1px: 2.75 gives 2px.
            stroke?.let { setStroke(density.toInt().coerceAtLeast(1), it) }
        }

    /**
     * A top-to-bottom gradient with a fixed blue stroke, used only for the resting primary button
     * in button().
     */
    private fun primaryFill(
        radius: Int,
        top: Int,
        bottom: Int,
    ): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(top, bottom),
    ).apply {
        cornerRadius = radius * density
        setStroke(density.toInt().coerceAtLeast(1), 0xFF326CC2.toInt())
    }

    /**
     * The state-list background for the inline-palette buttons; its state order is disabled,
     * pressed, focused and then resting.
     */
    fun button(
        primary: Boolean,
        radius: Int = 8,
        dangerous: Boolean = false,
    ): Drawable {
        // The dangerous set ignores both primary and dark, so it uses the same reds in every mode.
        if (dangerous) {
            return StateListDrawable().apply {
                addState(intArrayOf(-android.R.attr.state_enabled), shape(0xFFF2C1C1.toInt(), radius))
                addState(intArrayOf(android.R.attr.state_pressed), shape(0xFFD95C5C.toInt(), radius))
                addState(intArrayOf(), shape(0xFFD95C5C.toInt(), radius, stroke = 0xFFC94F4F.toInt()))
            }
        }
        // Pressed fill: one blue for every primary button; plain buttons get a dark grey in dark
        // mode and a light grey otherwise.
        val pressedFill = if (primary) 0xFF2E68C2.toInt() else if (dark) 0xFF303743.toInt() else 0xFFF1F3F5.toInt()
        // Four disabled fills, one for each combination of primary and dark.
        val disabledFill = if (primary && dark) {
            0xFF46586E.toInt()
        } else if (dark) {
            0xFF2A303A.toInt()
        } else if (primary) {
            0xFFA7B9D3.toInt()
        } else {
            0xFFE9EDF2.toInt()
        }
        // A focused button shows a flat fill with the focus-coloured border; the gradient appears
        // only at rest.
        return StateListDrawable().apply {
            addState(intArrayOf(-android.R.attr.state_enabled), shape(disabledFill, radius))
            addState(
                intArrayOf(android.R.attr.state_pressed),
                shape(pressedFill, radius, stroke = if (primary) 0xFF326CC2.toInt() else border),
            )
            // Inside button() the parameter shadows the property, so the colour is reached through
            // this@AlvarexDesign.
            addState(intArrayOf(android.R.attr.state_focused), shape(if (primary) this@AlvarexDesign.primary else surface, radius, stroke = focus))
            // The resting primary gradient runs from a lighter blue at the top to primary at the
            // bottom.
            addState(
                intArrayOf(),
                if (primary) primaryFill(radius, 0xFF4C86DC.toInt(), this@AlvarexDesign.primary) else shape(surface, radius, stroke = border),
            )
        }
    }

    /**
     * Applies button() with 6dp vertical insets, so the visible shape is 12dp shorter than the
     * view; at density 2.0 the 88px minimum height leaves a 64px shape.
     */
    fun styleButton(view: Button, primary: Boolean, dangerous: Boolean = false) {
        val verticalPadding = (6f * density).toInt()
        val horizontalPadding = (16f * density).toInt()
        view.stateListAnimator = null
        view.minimumHeight = 0
        // View's minimumHeight is zero, while TextView's minimum height is 44dp; the larger of the
        // two decides the height.
        view.setMinHeight((44f * density).toInt())
        view.minimumWidth = 0
        view.setMinWidth(0)
        view.isAllCaps = false
        view.letterSpacing = 0f
        view.textSize = 14f
        view.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        view.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(
                    muted,
                    if (primary) 0xFFFFFFFF.toInt() else text,
                ),
            ),
        )
        val base = button(primary, dangerous = dangerous)
        // The same 6dp is used for the drawable inset and for the padding, so the text stays
        // centred in the visible shape.
        view.background = InsetDrawable(base, 0, verticalPadding, 0, verticalPadding)
        view.setPaddingRelative(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
            val shadow = if (dark) 0x59000000 else 0x0F000000
            view.outlineAmbientShadowColor = shadow
            view.outlineSpotShadowColor = shadow
        }
        // Gives a resting elevation of 1dp and a 1dp press-down, unless animators are disabled.
        press(view, lift = density)
    }

    /**
     * A pill with corner radius of half its height and an intrinsic size in dp; width 36 and
     * height 20 at density 2.0 give 72 by 40px with a 10dp radius.
     */
    private fun controlShape(
        fill: Int,
        width: Int,
        height: Int,
        stroke: Int? = null,
    ): GradientDrawable = shape(fill, height / 2, stroke = stroke).apply {
        setSize((width * density).toInt(), (height * density).toInt())
    }

    /**
     * Styles a Switch with the inline palette, with focus states that styleAppSwitch does not
     * have.
     */
    fun styleSwitch(view: Switch) {
        val offTrack = if (dark) border else 0xFFD8DBDF.toInt()
        view.splitTrack = false
        view.showText = false
        // The minimum switch width is 36dp and the gap to the label is 12dp.
        view.switchMinWidth = (36f * density).toInt()
        view.switchPadding = (12f * density).toInt()
        view.thumbTintList = null
        view.trackTintList = null
        // The 2dp inset is truncated to pixels and is used as the track padding on both sides for
        // every state.
        val inset = (2f * density).toInt()
        view.trackDrawable =
            StateListDrawable().apply {
                if (ValueAnimator.areAnimatorsEnabled()) {
                    setEnterFadeDuration(120)
                    setExitFadeDuration(120)
                }
                // The first matching set wins: pressed and checked, then focused and checked, then
                // focused, then checked, then default. A pressed, focused, checked switch
                // therefore shows the pressed colour without a focus ring.
                addState(
                    intArrayOf(android.R.attr.state_pressed, android.R.attr.state_checked),
                    switchTrack(inset, 0xFF2E68C2.toInt()),
                )
                addState(
                    intArrayOf(android.R.attr.state_focused, android.R.attr.state_checked),
                    switchTrack(inset, controlBlue, focused = true),
                )
                addState(
                    intArrayOf(android.R.attr.state_focused),
                    switchTrack(inset, offTrack, focused = true),
                )
                addState(
                    intArrayOf(android.R.attr.state_checked),
                    switchTrack(inset, controlBlue),
                )
                addState(
                    intArrayOf(),
                    switchTrack(inset, offTrack),
                )
            }
        // Both thumbs are 16dp circles with a border; unchecked thumbs in dark mode use the
        // secondary colour.
        view.thumbDrawable = StateListDrawable().apply {
            addState(
                intArrayOf(android.R.attr.state_checked),
                controlShape(0xFFFFFFFF.toInt(), 16, 16, stroke = border),
            )
            addState(
                intArrayOf(),
                controlShape(
                    if (dark) secondary else 0xFFFFFFFF.toInt(),
                    16,
                    16,
                    stroke = border,
                ),
            )
        }
    }

    /**
     * A 36 by 20dp pill track with side padding; only focused tracks get a focus stroke, 1.5dp
     * rounded with rint.
     */
    private fun switchTrack(
        inset: Int,
        fill: Int,
        focused: Boolean = false,
    ): GradientDrawable = controlShape(fill, 36, 20).apply {
        setPadding(inset, 0, inset, 0)
        if (focused) {
            val strokeWidth = java.lang.Math.rint((1.5f * density).toDouble()).toFloat().toInt()
            setStroke(strokeWidth, focus)
        }
    }

    /**
     * The same hand-drawn slider as appSlider, using the inline palette, a fixed 4dp track and
     * controlBlue for the filled part.
     */
    fun slider(context: Context): SeekBar = object : SeekBar(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        init {
            progressDrawable = null
            background = null
            tickMark = null
            thumbTintList = null
            thumb = controlShape(if (dark) text else 0xFFFFFFFF.toInt(), 16, 16, stroke = border)
            thumbOffset = thumb.intrinsicWidth / 2
            setPadding(thumbOffset, 0, thumbOffset, 0)
        }

        override fun onDraw(canvas: Canvas) {
            val left = paddingLeft.toFloat()
            val right = (width - paddingRight).toFloat()
            val centerY = height * 0.5f
            // A radius of 2dp gives a 4dp-thick track with fully rounded ends.
            val radius = density * 2f
            // progressX is interpolated linearly between the padded edges, with max coerced to at
            // least 1 as in appSlider.
            val progressX = left + (right - left) * progress / max.coerceAtLeast(1)
            paint.color = border
            canvas.drawRoundRect(left, centerY - radius, right, centerY + radius, radius, radius, paint)
            paint.color = controlBlue
            canvas.drawRoundRect(left, centerY - radius, progressX, centerY + radius, radius, radius, paint)
            paint.color = if (dark) 0x59000000 else 0x0F000000
            canvas.drawCircle(progressX, centerY + density, 8f * density, paint)
            super.onDraw(canvas)
        }
    }

    /**
     * Each keyboard call builds a new KeyboardMaterial from this instance's dark and density
     * values.
     */
    fun keyboardBackground(glass: Boolean): Drawable =
        KeyboardMaterial(dark, density).keyboardBackground(glass)

    fun key(glass: Boolean, function: Boolean): Drawable =
        KeyboardMaterial(dark, density).key(glass, function)

    fun panel(glass: Boolean, radius: Int = 12): Drawable =
        KeyboardMaterial(dark, density).panel(glass, radius)

    /**
     * Shows a focusable 220dp-wide popup, 6dp below anchor, with one 32dp row per label. Row
     * selected is marked and highlighted; if selected is out of range, no row is marked. A click
     * dismisses the popup before calling select with the row index.
     */
    fun showMenu(anchor: View, labels: List<String>, selected: Int, select: (Int) -> Unit) {
        val host = anchor.context
        val popupPadding = (4f * density).toInt()
        val content = LinearLayout(host).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(popupPadding, popupPadding, popupPadding, popupPadding)
        }
        // The true argument makes the popup focusable, so together with isOutsideTouchable a touch
        // outside closes it.
        val popup = PopupWindow(
            content,
            (220f * density).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true,
        ).apply {
            setBackgroundDrawable(shape(surface, 8, stroke = border))
            elevation = 4f * density
            isOutsideTouchable = true
        }
        labels.forEachIndexed { index, label ->
            content.addView(TextView(host).apply {
                // Unselected rows are indented with six spaces so their labels roughly line up
                // with the text after the check mark and three spaces.
                text = if (index == selected) "\u2713   $label" else "      $label"
                textSize = 14f
                gravity = Gravity.CENTER_VERTICAL
                setTextColor(textColorForMenu(index == selected))
                setPaddingRelative((12f * density).toInt(), 0, (12f * density).toInt(), 0)
                // The selected row gets a 4dp rounded background in the active colour under its
                // ripple; other rows show only the ripple.
                background = ripple(
                    if (index == selected) shape(active, 4) else null,
                    4,
                )
                isSelected = index == selected
                isFocusable = true
                // The popup is dismissed before select runs, so the callback can open another
                // popup or dialog without this one still showing.
                setOnClickListener {
                    popup.dismiss()
                    select(index)
                }
            }, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (32f * density).toInt(),
            ))
        }
        // The content fades and slides in from 4dp below, after the popup is shown.
        popup.showAsDropDown(anchor, 0, (6f * density).toInt())
        enter(content, offset = 4f)
    }

    /**
     * The selected menu row uses the accent colour, and every other row uses the normal text
     * colour.
     */
    private fun textColorForMenu(selected: Boolean): Int = if (selected) accent else text

    /**
     * Shows a message at the bottom of the activity window for 3 seconds. If the decor view is not
     * a FrameLayout, it does nothing.
     */
    fun showToast(activity: Activity, message: String) {
        val host = activity.window.decorView as? FrameLayout ?: return
        // A previous toast is found by its tag and removed, so only one is on screen at a time.
        host.findViewWithTag<View>("alvarex-local-toast")?.let(host::removeView)
        val toast = TextView(activity).apply {
            tag = "alvarex-local-toast"
            text = message
            textSize = AppTokens.TOAST_TEXT
            setTextColor(0xFFFFFFFF.toInt())
            val horizontal = (16f * density).toInt()
            val vertical = (12f * density).toInt()
            setPadding(horizontal, vertical, horizontal, vertical)
            background = shape(AppTokens.TOAST, 8)
            elevation = 4f * density
            // A polite live region lets accessibility services announce the message without
            // interrupting.
            accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE
        }
        host.addView(toast, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL,
        ).apply {
            bottomMargin = (AppTokens.TOAST_BOTTOM * density).toInt()
            marginStart = (16f * density).toInt()
            marginEnd = marginStart
        })
        appEnter(toast)
        // Each toast schedules its own removal 3000ms after it is shown.
        toast.postDelayed({ host.removeView(toast) }, 3000L)
    }

    /**
     * Sets the inline-palette press animator: pressed moves the view down 1dp with no elevation
     * over 75ms, rest returns to lift over 180ms, and disabled snaps to zero. With animators
     * disabled, the view keeps whatever animator it already had.
     */
    fun press(view: View, lift: Float = 0f) {
        if (!ValueAnimator.areAnimatorsEnabled()) return
        val animator = StateListAnimator()
        animator.addState(
            intArrayOf(-android.R.attr.state_enabled),
            positionAnimator(view, translation = 0f, elevation = 0f, duration = 0L),
        )
        // The pressed target is density px, which is 1dp of downward translation.
        animator.addState(
            intArrayOf(android.R.attr.state_pressed),
            positionAnimator(view, translation = density, elevation = 0f, duration = 75L),
        )
        // The empty state set matches any state not caught above, so it is listed last.
        animator.addState(
            intArrayOf(),
            positionAnimator(view, translation = 0f, elevation = lift, duration = 180L),
        )
        view.stateListAnimator = animator
    }

    private fun positionAnimator(
        target: View,
        translation: Float,
        elevation: Float,
        duration: Long,
    ): AnimatorSet = AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, translation),
            ObjectAnimator.ofFloat(target, "elevation", elevation),
        )
        setDuration(duration)
    }

    /**
     * Entry animation for the inline family: the view starts at 0.55 alpha and offset dp lower,
     * then rises over 290ms.
     */
    fun enter(view: View, offset: Float = 10f) {
        if (!ValueAnimator.areAnimatorsEnabled()) return
        // Cancelling first means a repeated call restarts from the start values instead of
        // fighting a running animation.
        view.animate().cancel()
        view.alpha = 0.55f
        view.translationY = offset * density
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(290L)
            .setInterpolator(PathInterpolator(0.16f, 0.8f, 0.27f, 1f))
            .start()
    }
}
