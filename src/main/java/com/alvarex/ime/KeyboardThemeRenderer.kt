/*
 * Turns the persisted keyboard theme, or a host's unsaved draft, into drawables, colours, text
 * styles, typefaces and pixel sizes for keys, the candidate strip and floating panels. Each public
 * method starts from theme() and falls back to a caller-supplied default when a field is unset: 0
 * for colours, a negative value for dp sizes and 1f for alphas. The background bitmap and
 * candidate font are cached in fields of this singleton, keyed by file path and modification time,
 * so repeated calls reuse what was already decoded.
 */
package com.alvarex.ime

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.widget.TextView
import java.io.File
import java.util.Locale

/**
 * Applies [KeyboardTheme]'s custom layer on top of the selected palette.
 */
object KeyboardThemeRenderer {
    /**
     * A context implementing this previews an unsaved theme: while draftTheme is non-null, theme()
     * and fingerprint() use it and skip the persisted one.
     */
    interface DraftHost {
        val draftTheme: KeyboardTheme?
    }

    /** Cached persisted theme; a [DraftHost]'s draft overrides it. */
    private var cachedRevision = Long.MIN_VALUE
    /**
     * Reloaded by theme() only when KeyboardTheme.revision differs from cachedRevision, so a
     * persisted theme is loaded once per change.
     */
    private var cachedTheme = KeyboardTheme()

    /**
     * The revision is read on every call, but load() runs only on a change; a draft bypasses the
     * cache entirely and does not replace it.
     */
    fun theme(context: Context): KeyboardTheme {
        (context as? DraftHost)?.draftTheme?.let { return it }
        val revision = KeyboardTheme.revision(context)
        if (revision != cachedRevision) {
            cachedTheme = KeyboardTheme.load(context)
            cachedRevision = revision
        }
        return cachedTheme
    }

    /** Stable token for the draft or persisted theme revision. */
    fun fingerprint(context: Context): String {
        (context as? DraftHost)?.draftTheme?.let { return it.hashCode().toString() }
        // Callers can compare the returned strings to notice a theme change: the draft's hashCode
        // while previewing, else the persisted revision.
        return KeyboardTheme.revision(context).toString()
    }

    /**
     * Converts dp to pixels without rounding, e.g. 8 dp at density 2.75 gives 22.0 px.
     */
    private fun dp(context: Context, value: Float): Float =
        value * context.resources.displayMetrics.density

    /**
     * The bitmap is reused until its key changes; the key holds the path, modification time and
     * length, so a rewritten file is decoded again.
     */
    private var bitmap: Bitmap?=null
    private var bitmapKey="";
    private var font: Typeface?=null
    private var fontKey="";

    /**
     * The path is relative to filesDir, and a missing file yields null. A failed decode is stored
     * as null under the current key, so it is not retried until the file changes.
     */
    private fun backgroundBitmap(context: Context, path: String): Bitmap? {
        val file = File(context.filesDir, path)
        if (!file.isFile) return null
        val key = "${file.absolutePath}:${file.lastModified()}:${file.length()}"
        if (key != bitmapKey) {
            bitmap = runCatching { BitmapFactory.decodeFile(file.absolutePath) }.getOrNull()
            bitmapKey = key
        }
        return bitmap
    }

    /** Keyboard-board background: image, else gradient or flat colour, else as-is. */
    fun board(context: Context, default: Drawable): Drawable {
        val t = theme(context)
        // An image wins over colours; if it is absent or cannot be decoded, the colour rules below
        // apply.
        t.backgroundImage?.let { path ->
            backgroundBitmap(context, path)?.let {
                return CoverBitmap(it, t.backgroundDim, t.backgroundAlpha)
            }
        }
        // A zero background colour keeps the default drawable. mutate() lets the alpha change,
        // e.g. 0.5 giving 127, without touching other users of the same drawable state.
        if (t.backgroundColor == 0) {
            return if (t.backgroundAlpha < 1f) default.mutate().apply {
                alpha = (255f * t.backgroundAlpha).toInt()
            } else default
        }
        val start = ThemeColors.withAlpha(t.backgroundColor, t.backgroundAlpha)
        // Without an end colour, a flat colour is drawn.
        if (t.backgroundColorEnd == 0) return ColorDrawable(start)
        // Only 45, 135 and 0 have their own direction; any other angle, 90 included, draws top to
        // bottom.
        val orientation = when (t.backgroundAngle) {
            45 -> GradientDrawable.Orientation.TL_BR
            135 -> GradientDrawable.Orientation.TR_BL
            0 -> GradientDrawable.Orientation.LEFT_RIGHT
            else -> GradientDrawable.Orientation.TOP_BOTTOM
        }
        return GradientDrawable(
            orientation,
            intArrayOf(start, ThemeColors.withAlpha(t.backgroundColorEnd, t.backgroundAlpha))
        )
    }

    /**
     * True once any key field leaves its unset value; a radius, shadow radius or offset of exactly
     * 0 counts as set.
     */
    private fun keyCustomized(t: KeyboardTheme): Boolean = t.keyColor != 0 ||
        t.keyFunctionColor != 0 ||
        t.keyPressedColor != 0 ||
        t.keyAlpha < 1f ||
        t.keyRadius >= 0f ||
        t.keyShadowColor != 0 ||
        t.keyShadowRadius >= 0f ||
        t.keyShadowDy >= 0f

    /** Per-key face, pressed state included. */
    fun key(
        context: Context,
        palette: KeyboardMaterial,
        function: Boolean,
        default: Drawable,
    ): Drawable {
        val t = theme(context)
        // When nothing is customised, the caller's drawable is returned unchanged.
        if (!keyCustomized(t)) return default
        // An unset radius defaults to 8 dp.
        val radius = dp(context, t.keyRadius.takeIf { it >= 0f } ?: 8f)
        // A theme colour for the key's kind wins over the palette's colour for that kind.
        val flat = when {
            function && t.keyFunctionColor != 0 -> t.keyFunctionColor
            !function && t.keyColor != 0 -> t.keyColor
            function -> palette.function
            else -> palette.letter
        }
        val pressedColor = if (t.keyPressedColor != 0) {
            t.keyPressedColor
        } else {
            palette.pressed
        }
        // The shadow colour defaults to 0x33000000, and blur and offset default to 0 dp.
        val shadowColor = t.keyShadowColor.takeIf { it != 0 } ?: 0x33000000
        val shadowBlur = dp(context, t.keyShadowRadius.takeIf { it >= 0f } ?: 0f)
        val shadowDy = dp(context, t.keyShadowDy.takeIf { it >= 0f } ?: 0f)
        // A shadow appears only when its colour is set or its radius or offset is above 0, so a
        // radius of 0 customises the key without adding one.
        val shadow = t.keyShadowColor != 0 || t.keyShadowRadius > 0f || t.keyShadowDy > 0f
        fun shape(color: Int, drawShadow: Boolean) = KeyShape(
            ThemeColors.withAlpha(color, t.keyAlpha),
            radius,
            if (shadow && drawShadow) shadowColor else 0,
            shadowBlur,
            shadowDy,
        )
        // StateListDrawable uses the first matching state, and the empty set matches everything,
        // so the pressed entry must come first. The pressed face is drawn without a shadow.
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), shape(pressedColor, false))
            addState(intArrayOf(), shape(flat, true))
        }
    }

    /** Applies the theme's label case and visibility to single ASCII letters and multi-line keys; other labels such as `#+=` stay as shown. */
    fun keyLabel(context: Context, key: String, shown: CharSequence): CharSequence {
        val t = theme(context)
        // Only one ASCII letter counts, so "é" (code 233) or "ab" returns the shown label
        // untouched.
        val letter = key.length == 1 && key[0].isLetter() && key[0].code < 128
        val multiline = key.contains('\n')
        if (!letter && !multiline) return shown
        // Hidden labels still keep the first line of a multi-line key.
        if (t.keyLabelHidden) {
            // E.g. "a\n1" shows "a", while a hidden single letter becomes the empty string.
            return if (multiline) shown.toString().substringBefore('\n') else ""
        }
        val text = shown.toString()
        // A case value of 1 upper-cases and 2 lower-cases the whole text, every line of a
        // multi-line key included; any other value returns shown itself, spans intact.
        return when (t.keyLabelCase) {
            1 -> text.uppercase(Locale.ROOT)
            2 -> text.lowercase(Locale.ROOT)
            else -> shown
        }
    }

    /** Key-label ink.
     * An explicit theme label colour overrides the given one; the theme's
     * label alpha then scales its alpha. */
    fun labelColor(context: Context, color: Int): Int {
        val t = theme(context)
        val base = if (t.keyLabelColor != 0) t.keyLabelColor else color
        // An alpha of 1 or more returns base unchanged. Otherwise the fraction is scaled, e.g. an
        // opaque base with label alpha 0.5 passes 0.5 to withAlpha.
        val alpha = t.keyLabelAlpha.takeIf { it < 1f } ?: return base
        return ThemeColors.withAlpha(base, ThemeColors.a(base) / 255f * alpha)
    }

    /** Single-call keyboard-key text styling: colour, size, shadow. */
    fun styleKeyText(context: Context, button: TextView, key: String, action: Boolean) {
        val t = theme(context)
        // Action keys keep the colour already set on them.
        if (!action) button.setTextColor(labelColor(context, button.currentTextColor))
        // Sizes only single-character keys; the value goes through textSize, which takes scaled
        // pixels.
        if (t.keyLabelSize > 0f && key.length == 1) button.textSize = t.keyLabelSize
        // The shadow sits 1 dp below the text and defaults to 0x66000000.
        if (t.keyLabelShadowRadius > 0f) button.setShadowLayer(
            dp(context, t.keyLabelShadowRadius),
            0f,
            dp(context, 1f),
            t.keyLabelShadowColor.takeIf { it != 0 } ?: 0x66000000,
        )
        // Apply the label policy to the text already set on the button.
        button.text = keyLabel(context, key, button.text)
    }

    /**
     * A negative gap keeps defaultPx; a dp value is truncated, e.g. 3 dp at density 2.625 gives 7
     * px.
     */
    fun keyGap(context: Context, defaultPx: Int): Int = theme(context).keyGap
        .takeIf { it >= 0f }
        ?.let { dp(context, it).toInt() }
        ?: defaultPx

    /**
     * Uses the same rule as keyGap, but for the row gap.
     */
    fun rowGap(context: Context, defaultPx: Int): Int = theme(context).rowGap
        .takeIf { it >= 0f }
        ?.let { dp(context, it).toInt() }
        ?: defaultPx

    /**
     * Result of candidates(), consumed together by the candidate strip.
     */
    data class CandidateStyle(
        val selectedInk: Int,
        val unselectedInk: Int,
        val highlight: Drawable?,
        /** True when no highlight is drawn. */
        val boldSelected: Boolean,
        /** The candidate inks were changed by [ThemeColors.guardCandidates]. */
        val adjusted: Boolean,
    )

    /**
     * Candidate inks and highlight. A legacy custom colour fills in for an
     * unset highlight colour and, on glass without a highlight, for the
     * selected ink.
     */
    fun candidates(
        context: Context,
        palette: KeyboardMaterial,
        glass: Boolean,
        background: Int,
        legacyCustom: Int,
    ): CandidateStyle {
        val t = theme(context)
        /**
         * The accent falls back from the highlight colour to the legacy colour to the palette's
         * accent fill.
         */
        val accent = t.highlightColor.takeIf { it != 0 }
            ?: legacyCustom.takeIf { it != 0 } ?: palette.accentFill
        // On glass, only an explicit highlight colour draws a highlight.
        val selected = t.highlightEnabled && (!glass || t.highlightColor != 0)
        /**
         * The accent at highlight alpha over the opaque background; it drives the ink luminance
         * choice and the contrast guard.
         */
        val effective = ThemeColors.over(
            ThemeColors.withAlpha(accent, t.highlightAlpha),
            ThemeColors.opaque(background),
        )
        /**
         * With a highlight, dark ink is used above 0.45 luminance, else white. Without one, the
         * legacy colour is used on glass, else the palette text.
         */
        val defaultSelected = when {
            selected -> when {
                ThemeColors.luminance(effective) > 0.45 -> 0xFF111215.toInt()
                else -> 0xFFFFFFFF.toInt()
            }
            legacyCustom != 0 && glass -> legacyCustom
            else -> palette.text
        }
        val selectedInk = t.candidateSelectedColor.takeIf { it != 0 } ?: defaultSelected
        val defaultUnselected = t.candidateColor.takeIf { it != 0 } ?: palette.secondary
        // Guard the ink pair against the panel and, when drawn, the highlight.
        val inks = ThemeColors.guardCandidates(
            selectedInk,
            defaultUnselected,
            background,
            effective.takeIf { selected } ?: background,
        )
        /**
         * The highlight is inset top and bottom by its padding (default 6 dp) with a 9 dp default
         * radius; a shadow of s dp blurs s dp and drops s/3 dp, e.g. 6 gives 2.
         */
        val highlight = when {
            !selected -> null
            else -> InsetDrawable(
                KeyShape(
                    ThemeColors.withAlpha(accent, t.highlightAlpha),
                    dp(context, t.highlightRadius.takeIf { it >= 0f } ?: 9f),
                    if (t.highlightShadow > 0f) 0x40000000 else 0,
                    dp(context, t.highlightShadow),
                    dp(context, t.highlightShadow / 3f),
                ),
                0,
                dp(context, t.highlightPadding.takeIf { it >= 0f } ?: 6f).toInt(),
                0,
                dp(context, t.highlightPadding.takeIf { it >= 0f } ?: 6f).toInt(),
            )
        }
        /**
         * boldSelected is the inverse of selected, so the selected candidate is bolded only when
         * no highlight marks it.
         */
        return CandidateStyle(
            inks.selected,
            inks.unselected,
            highlight,
            !selected,
            inks.adjusted,
        )
    }

    /** Candidate text typeface for one slot: custom font + weight, else basic. */
    fun candidateTypeface(
        context: Context,
        legacy: Typeface,
        selected: Boolean,
        boldSelected: Boolean,
    ): Typeface {
        val t = theme(context)
        // A null font or "system" keeps the legacy typeface.
        var base = legacy
        t.candidateFont?.takeIf { it != "system" }?.let { path ->
            val file = File(context.filesDir, path)
            // This key lacks the file length used for bitmaps; a failed load is cached as null,
            // and legacy is then kept.
            val key = "${file.absolutePath}:${file.lastModified()}"
            if (key != fontKey) {
                font = runCatching { Typeface.createFromFile(file) }.getOrNull()
                fontKey = key
            }
            font?.let { base = it }
        }
        // E.g. 400 plus 300 for bold gives 700, while 800 plus 300 is clamped to 900.
        val weight = (t.candidateWeight + if (selected && boldSelected) 300 else 0)
            .coerceIn(100, 900)
        // Weight 400 without bolding returns the base as is. Before API 28, only bold (600 and up)
        // or normal is possible.
        return if (t.candidateWeight == 400 && !(selected && boldSelected)) base
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Typeface.create(base, weight, false)
        } else Typeface.create(
            base,
            if (weight >= 600) Typeface.BOLD else Typeface.NORMAL,
        )
    }

    /** Candidate text size; 0/unset keeps [defaultSize]. */
    fun candidateSize(context: Context, defaultSize: Float): Float = theme(context)
        .candidateSize.takeIf { it > 0f } ?: defaultSize

    /** Opaque surface colour for float panels: theme colour, else the palette's. */
    fun floatBackgroundColor(context: Context, palette: KeyboardMaterial): Int {
        val t = theme(context)
        // The theme's float colour or the palette surface is made fully opaque, so floatAlpha is
        // not applied here.
        return ThemeColors.opaque(t.floatColor.takeIf { it != 0 } ?: palette.surface)
    }

    fun floatPanel(
        context: Context,
        palette: KeyboardMaterial,
        glass: Boolean,
        default: Drawable,
    ): Drawable {
        val t = theme(context)
        // With neither a colour nor a reduced alpha, the caller's drawable is kept.
        if (t.floatColor == 0 && t.floatAlpha >= 1f) return default
        return GradientDrawable().apply {
            setColor(
                ThemeColors.withAlpha(
                    t.floatColor.takeIf { it != 0 } ?: palette.surface,
                    t.floatAlpha,
                ),
            )
            cornerRadius = dp(context, 12f)
            // A border appears only off glass and at alpha 0.5 or more; its width is the truncated
            // density, at least 1 px.
            if (!glass && t.floatAlpha >= 0.5f) setStroke(
                context.resources.displayMetrics.density.toInt().coerceAtLeast(1),
                palette.border,
            )
        }
    }

    /**
     * A negative shadow keeps defaultPx; otherwise the dp value becomes the elevation in pixels.
     */
    fun floatElevation(context: Context, defaultPx: Float): Float = theme(context)
        .floatShadow
        .takeIf { it >= 0f }
        ?.let { dp(context, it) }
        ?: defaultPx

    /**
     * Same rule as keyGap, for vertical float padding.
     */
    fun floatPaddingVertical(context: Context, defaultPx: Int): Int = theme(context)
        .floatPaddingVertical
        .takeIf { it >= 0f }
        ?.let { dp(context, it).toInt() }
        ?: defaultPx

    /** Optional float geometry; an unset margin or gap falls back to [defaultMargin]. */
    fun floatBounds(
        context: Context,
        placed: Rect,
        keyboardTop: Int,
        screenWidth: Int,
        defaultMargin: Int,
    ): Rect {
        val t = theme(context)
        // If neither margin nor gap is set, the caller's placement is kept.
        if (t.floatMarginHorizontal < 0f && t.floatGap < 0f) return placed
        val horizontal = t.floatMarginHorizontal
            .takeIf { it >= 0f }
            ?.let { dp(context, it).toInt() }
            ?: defaultMargin
        val gap = t.floatGap
            .takeIf { it >= 0f }
            ?.let { dp(context, it).toInt() }
            ?: defaultMargin
        // E.g. screen 1080 and a 48 px margin give width 984 at left 48. With keyboardTop 1500,
        // gap 48 and height 400, top is 1052, clamped at 0 and keeping placed's height.
        val width = (screenWidth - horizontal * 2).coerceAtLeast(1)
        val left = (screenWidth - width) / 2
        val top = (keyboardTop - gap - placed.height()).coerceAtLeast(0)
        return Rect(left, top, left + width, top + placed.height())
    }
}
