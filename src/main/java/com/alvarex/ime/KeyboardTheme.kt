/*
 * Holds a keyboard appearance theme as an immutable value and stores it as a JSON string under
 * "theme" in the private "keyboard" SharedPreferences file. toJson writes every field, defaults
 * included, plus a "v" key that fromJson does not read. fromJson rebuilds the theme one field at a
 * time: a missing, null or unusable entry falls back to the constructor default, and ranged values
 * are clamped. save writes the JSON together with a millisecond timestamp under "themeRevision",
 * and revision returns that timestamp, or 0 if nothing has been saved yet.
 */
package com.alvarex.ime

import android.content.Context
import org.json.JSONObject

/**
 * 用户键盘主题，以 JSON 形式保存在 SharedPreferences 中。
 *
 * 尺寸类 Float 默认 -1f，表示未设置、沿用键盘默认尺寸。
 */
data class KeyboardTheme(
    // 背景：底色 + 透明度。
    val backgroundColor: Int = 0,
    val backgroundColorEnd: Int = 0,
    val backgroundAngle: Int = 90,
    val backgroundAlpha: Float = 1f,
    val backgroundImage: String? = null,
    val backgroundBlur: Float = 0f,
    val backgroundDim: Float = 0f,
    val imageBrightness: Float = 0f,
    val imageContrast: Float = 1f,
    val imageSaturation: Float = 1f,
    val imageVignette: Float = 0f,
    val imageCrop: String? = null,

    // 普通键：整键填充色、整体透明度。
    // keyFunctionColor 只覆盖功能键填充。
    // keyPressedColor 是按下反馈，普通键/功能键共用。
    val keyColor: Int = 0,
    val keyFunctionColor: Int = 0,
    val keyPressedColor: Int = 0,
    val keyAlpha: Float = 1f,
    val keyRadius: Float = -1f,
    val keyGap: Float = -1f,
    val rowGap: Float = -1f,

    // 按键投影。
    val keyShadowColor: Int = 0,
    // Blur radius.
    val keyShadowRadius: Float = -1f,
    // Downward offset.
    val keyShadowDy: Float = -1f,

    // 按键标题。keyLabelCase 取值 0..2。
    val keyLabelCase: Int = 0,
    val keyLabelHidden: Boolean = false,
    val keyLabelColor: Int = 0,
    val keyLabelSize: Float = -1f,
    val keyLabelAlpha: Float = 1f,
    val keyLabelShadowColor: Int = 0,
    // Shadow blur radius.
    val keyLabelShadowRadius: Float = 0f,

    // 候选词条。
    val candidateColor: Int = 0,
    val candidateSelectedColor: Int = 0,
    val candidateFont: String? = null,
    val candidateWeight: Int = 400,
    val candidateSize: Float = -1f,

    // 选中候选词的高亮块。
    // enabled 控制“有没有底块”；padding 控制底块边距。
    val highlightEnabled: Boolean = true,
    val highlightColor: Int = 0,
    val highlightAlpha: Float = 1f,
    val highlightRadius: Float = -1f,
    val highlightPadding: Float = -1f,
    val highlightShadow: Float = 0f,

    // 悬浮窗。
    val floatColor: Int = 0,
    val floatAlpha: Float = 1f,
    val floatShadow: Float = -1f,
    val floatPaddingVertical: Float = -1f,
    val floatMarginHorizontal: Float = -1f,
    val floatGap: Float = -1f,
) {
    // Each Float is widened to Double before put, and readFloat reads it back with optDouble. The
    // key strings here must match the ones fromJson reads exactly: a misspelt key is not an error,
    // it just loads as the default on the next read.
    fun toJson(): String = JSONObject().apply {
        put("v", 1)
        put("backgroundColor", backgroundColor)
        put("backgroundColorEnd", backgroundColorEnd)
        put("backgroundAngle", backgroundAngle)
        put("backgroundAlpha", backgroundAlpha.toDouble())
        // A null string is stored as JSONObject.NULL so the key stays present. readString maps
        // both JSON null and a missing key to a Kotlin null, so a null field round-trips either
        // way.
        put("backgroundImage", backgroundImage ?: JSONObject.NULL)
        put("backgroundBlur", backgroundBlur.toDouble())
        put("backgroundDim", backgroundDim.toDouble())
        put("imageBrightness", imageBrightness.toDouble())
        put("imageContrast", imageContrast.toDouble())
        put("imageSaturation", imageSaturation.toDouble())
        put("imageVignette", imageVignette.toDouble())
        put("imageCrop", imageCrop ?: JSONObject.NULL)
        put("keyColor", keyColor)
        put("keyFunctionColor", keyFunctionColor)
        put("keyPressedColor", keyPressedColor)
        put("keyAlpha", keyAlpha.toDouble())
        put("keyRadius", keyRadius.toDouble())
        put("keyGap", keyGap.toDouble())
        put("rowGap", rowGap.toDouble())
        put("keyShadowColor", keyShadowColor)
        put("keyShadowRadius", keyShadowRadius.toDouble())
        put("keyShadowDy", keyShadowDy.toDouble())
        put("keyLabelCase", keyLabelCase)
        put("keyLabelHidden", keyLabelHidden)
        put("keyLabelColor", keyLabelColor)
        put("keyLabelSize", keyLabelSize.toDouble())
        put("keyLabelAlpha", keyLabelAlpha.toDouble())
        put("keyLabelShadowColor", keyLabelShadowColor)
        put("keyLabelShadowRadius", keyLabelShadowRadius.toDouble())

        // Candidate and highlight values follow the same convention. Sizes left at -1f are written
        // as -1.0 and survive fromJson unclamped, so "not set" is kept through a save.
        put("candidateColor", candidateColor)
        put("candidateSelectedColor", candidateSelectedColor)
        put("candidateFont", candidateFont ?: JSONObject.NULL)
        put("candidateWeight", candidateWeight)
        put("candidateSize", candidateSize.toDouble())
        put("highlightEnabled", highlightEnabled)
        put("highlightColor", highlightColor)
        put("highlightAlpha", highlightAlpha.toDouble())
        put("highlightRadius", highlightRadius.toDouble())
        put("highlightPadding", highlightPadding.toDouble())
        put("highlightShadow", highlightShadow.toDouble())

        // The floating-window sizes are also written raw. fromJson clamps only floatAlpha, so any
        // stored negative size comes back exactly as written.
        put("floatColor", floatColor)
        put("floatAlpha", floatAlpha.toDouble())
        put("floatShadow", floatShadow.toDouble())
        put("floatPaddingVertical", floatPaddingVertical.toDouble())
        put("floatMarginHorizontal", floatMarginHorizontal.toDouble())
        put("floatGap", floatGap.toDouble())
    }.toString()

    /** 跟默认值完全一致 → 没有任何需要套用的覆盖。 */
    fun isDefault(): Boolean = this == KeyboardTheme()

    companion object {
        // Returns the default when the key is absent or JSON null. optDouble also yields the
        // default for a value it cannot read as a number. A result that is NaN or infinite is
        // rejected too: for example, a stored 1e39 overflows to Float infinity in toFloat and is
        // replaced by the default.
        private fun JSONObject.readFloat(name: String, default: Float): Float {
            if (!has(name) || isNull(name)) return default
            val value = optDouble(name, default.toDouble()).toFloat()
            return value.takeIf { it.isFinite() } ?: default
        }
        // optInt truncates a fractional number toward zero, so a stored 2.7 becomes 2. Absent keys
        // and JSON null give the supplied default.
        private fun JSONObject.readInt(name: String, default: Int): Int =
            if (has(name) && !isNull(name)) optInt(name, default) else default
        // Absent keys, JSON null and values optBoolean cannot read as a boolean all fall back to
        // the supplied default.
        private fun JSONObject.readBoolean(name: String, default: Boolean): Boolean =
            if (has(name) && !isNull(name)) optBoolean(name, default) else default
        // An empty string is treated like a missing key and returns null. This means "" can never
        // reach backgroundImage, imageCrop or candidateFont.
        private fun JSONObject.readString(name: String): String? =
            if (has(name) && !isNull(name)) optString(name).takeIf { it.isNotEmpty() } else null
        // Never throws on bad input; the worst case is the all-default theme. Because every field
        // reads with its own default, JSON written before a field existed still loads, and keys it
        // does not know are ignored. Clamps apply after reading: a blur of 40 becomes 25, a
        // keyLabelCase of 5 becomes 2, and a candidateWeight of 50 becomes 100. Radius, gap, size
        // and offset fields are not clamped, which keeps the -1f "not set" value intact.
        fun fromJson(json: String?): KeyboardTheme {
            // A null value from load, or whitespace-only text, skips parsing entirely.
            if (json.isNullOrBlank()) return KeyboardTheme()
            // Malformed text makes the JSONObject constructor throw. runCatching turns that into
            // null, which returns the default theme instead of propagating the exception. The same
            // happens for JSON whose top level is not an object.
            val o = runCatching { JSONObject(json) }.getOrNull() ?: return KeyboardTheme()
            // Defaults are taken from a fresh default instance, so changing a constructor default
            // also changes what missing keys load as.
            val d = KeyboardTheme()
            // Fields are passed by name, so their order here does not matter. Every constructor
            // parameter has a default, though, so a newly added field that is left out here
            // silently loads as its default.
            return KeyboardTheme(
                backgroundColor = o.readInt("backgroundColor", d.backgroundColor),
                backgroundColorEnd = o.readInt("backgroundColorEnd", d.backgroundColorEnd),
                backgroundAngle = o.readInt("backgroundAngle", d.backgroundAngle),
                backgroundAlpha = o.readFloat("backgroundAlpha", d.backgroundAlpha).coerceIn(0f, 1f),
                backgroundImage = o.readString("backgroundImage"),
                backgroundBlur = o.readFloat("backgroundBlur", d.backgroundBlur).coerceIn(0f, 25f),
                backgroundDim = o.readFloat("backgroundDim", d.backgroundDim).coerceIn(0f, 1f),
                imageBrightness = o.readFloat("imageBrightness", d.imageBrightness).coerceIn(-1f, 1f),
                imageContrast = o.readFloat("imageContrast", d.imageContrast).coerceIn(0.5f, 1.5f),
                imageSaturation = o.readFloat("imageSaturation", d.imageSaturation).coerceIn(0f, 2f),
                imageVignette = o.readFloat("imageVignette", d.imageVignette).coerceIn(0f, 1f),
                imageCrop = o.readString("imageCrop"),
                keyColor = o.readInt("keyColor", d.keyColor),
                keyFunctionColor = o.readInt("keyFunctionColor", d.keyFunctionColor),
                keyPressedColor = o.readInt("keyPressedColor", d.keyPressedColor),
                keyAlpha = o.readFloat("keyAlpha", d.keyAlpha).coerceIn(0f, 1f),
                keyRadius = o.readFloat("keyRadius", d.keyRadius),
                keyGap = o.readFloat("keyGap", d.keyGap),
                rowGap = o.readFloat("rowGap", d.rowGap),
                keyShadowColor = o.readInt("keyShadowColor", d.keyShadowColor),
                keyShadowRadius = o.readFloat("keyShadowRadius", d.keyShadowRadius),
                keyShadowDy = o.readFloat("keyShadowDy", d.keyShadowDy),
                keyLabelCase = o.readInt("keyLabelCase", d.keyLabelCase).coerceIn(0, 2),
                keyLabelHidden = o.readBoolean("keyLabelHidden", d.keyLabelHidden),
                keyLabelColor = o.readInt("keyLabelColor", d.keyLabelColor),
                keyLabelSize = o.readFloat("keyLabelSize", d.keyLabelSize),
                keyLabelAlpha = o.readFloat("keyLabelAlpha", d.keyLabelAlpha).coerceIn(0f, 1f),
                keyLabelShadowColor = o.readInt("keyLabelShadowColor", d.keyLabelShadowColor),
                keyLabelShadowRadius = o.readFloat("keyLabelShadowRadius", d.keyLabelShadowRadius).coerceIn(0f, 12f),

                candidateColor = o.readInt("candidateColor", d.candidateColor),
                candidateSelectedColor = o.readInt("candidateSelectedColor", d.candidateSelectedColor),
                candidateFont = o.readString("candidateFont"),
                candidateWeight = o.readInt("candidateWeight", d.candidateWeight).coerceIn(100, 900),
                candidateSize = o.readFloat("candidateSize", d.candidateSize),
                highlightEnabled = o.readBoolean("highlightEnabled", d.highlightEnabled),
                highlightColor = o.readInt("highlightColor", d.highlightColor),
                highlightAlpha = o.readFloat("highlightAlpha", d.highlightAlpha).coerceIn(0f, 1f),
                highlightRadius = o.readFloat("highlightRadius", d.highlightRadius),
                highlightPadding = o.readFloat("highlightPadding", d.highlightPadding),
                highlightShadow = o.readFloat("highlightShadow", d.highlightShadow).coerceIn(0f, 12f),

                floatColor = o.readInt("floatColor", d.floatColor),
                floatAlpha = o.readFloat("floatAlpha", d.floatAlpha).coerceIn(0f, 1f),
                floatShadow = o.readFloat("floatShadow", d.floatShadow),
                floatPaddingVertical = o.readFloat("floatPaddingVertical", d.floatPaddingVertical),
                floatMarginHorizontal = o.readFloat("floatMarginHorizontal", d.floatMarginHorizontal),
                floatGap = o.readFloat("floatGap", d.floatGap),
            )
        }

        // Reads the same preferences file and key that save writes. If nothing has been saved yet,
        // getString returns null and the default theme comes back.
        fun load(context: Context): KeyboardTheme =
            fromJson(context.getSharedPreferences("keyboard", Context.MODE_PRIVATE)
                .getString("theme", null))

        /** 版本号每次保存都更新为当前时间。 */
        fun revision(context: Context): Long =
            context.getSharedPreferences("keyboard", Context.MODE_PRIVATE)
                .getLong("themeRevision", 0L)

        /** 保存主题，并更新 revision。 */
        fun save(context: Context, theme: KeyboardTheme) {
            // Both values go through one editor, so apply publishes the theme and its revision
            // together. With apply, later in-process reads of these preferences see the new values
            // at once, while the write to disk finishes in the background.
            context.getSharedPreferences("keyboard", Context.MODE_PRIVATE).edit()
                .putString("theme", theme.toJson())
                .putLong("themeRevision", System.currentTimeMillis())
                .apply()
        }

    }
}
