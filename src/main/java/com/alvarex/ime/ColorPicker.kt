/*
 * Builds a modal color editor and a settings row that shows a chosen color. The editor keeps the
 * color as local hue, saturation, value and alpha values. Slider moves and valid hex edits update
 * those values. One redraw routine then pushes them back to the swatch, field and sliders while a
 * syncing flag stops the listeners from looping, and each change goes to onPreview. colorRow
 * returns an updater that the caller invokes after a new color is chosen.
 */
package com.alvarex.ime

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * 取色对话框：色相、饱和度、明度（可选不透明度）滑杆与十六进制输入，拖动时实时预览。
 * 0 表示「跟随主题」；onPreview(0) 让预览回到打开时的颜色。
 */
object ColorPicker {
    fun show(
        activity: Activity,
        palette: AlvarexDesign,
        title: String,
        initial: Int,
        fallback: Int,
        follow: Boolean,
        alpha: Boolean,
        onPreview: (Int) -> Unit,
        onDone: (Int) -> Unit,
    ) {
        // When initial is 0, the sliders and field start from fallback.
        val start = if (initial == 0) fallback else initial
        val hsv = ThemeColors.toHsv(start)
        var h = hsv[0]; var s = hsv[1]; var v = hsv[2]
        // Without the opacity option, alpha stays fully opaque at 255.
        var a = if (alpha) ThemeColors.a(start) else 255
        fun color() = ThemeColors.hsv(h, s, v, a)
        val density = palette.density
        // Rounds to the nearest pixel: 20 dp at density 2.5 gives 50.5, which truncates to 50.
        fun dp(value: Int) = (value * density + .5f).toInt()
        val body = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        val swatch = View(activity)
        val field = EditText(activity).apply {
            setSingleLine(); palette.styleAppField(this); contentDescription = "十六进制颜色"
        }
        body.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(swatch, LinearLayout.LayoutParams(dp(44), dp(44)).apply { marginEnd = dp(12) })
            addView(field, LinearLayout.LayoutParams(0, dp(44), 1f))
        })
        // Set while the code itself writes the field or the sliders, so the listeners don't echo.
        var syncing = false
        val sliders = mutableListOf<SeekBar>()
        // When the change came from the field, its text is not rewritten, so typing isn't replaced
        // mid-edit. Sliders are addressed by creation order (hue, saturation, value, opacity), and
        // getOrNull skips the opacity slider when it wasn't built.
        fun show(fromField: Boolean) {
            val c = color()
            swatch.background = palette.shape(c, 8, palette.appBorder)
            syncing = true
            if (!fromField) field.setText(ThemeColors.hex(c, alpha))
            sliders.getOrNull(0)?.progress = h.roundToInt()
            sliders.getOrNull(1)?.progress = (s * 100).roundToInt()
            sliders.getOrNull(2)?.progress = (v * 100).roundToInt()
            sliders.getOrNull(3)?.progress = a
            syncing = false
        }
        fun slider(label: String, max: Int, set: (Int) -> Unit) {
            body.addView(TextView(activity).apply {
                text = label; textSize = 13f; setTextColor(palette.appSecondary); setPadding(0, dp(12), 0, 0)
            })
            sliders += palette.appSlider(activity).apply {
                contentDescription = label
                this.max = max
                setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(seekBar: SeekBar, p: Int, fromUser: Boolean) {
                        // The redraw moves this slider and the others, and their callbacks return
                        // early while syncing is set.
                        if (syncing) return
                        set(p); show(false); onPreview(color())
                    }
                    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
                    override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
                })
            }.also { body.addView(it, LinearLayout.LayoutParams(-1, dp(36))) }
        }
        slider("色相", 360) { h = it.toFloat() }
        // Progress 0..100 maps to 0..1, so 45 becomes 0.45.
        slider("饱和度", 100) { s = it / 100f }
        slider("明度", 100) { v = it / 100f }
        if (alpha) slider("不透明度", 255) { a = it }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(text: Editable?) {
                if (syncing) return
                // Text that doesn't parse, such as a half-typed value, is ignored and leaves the
                // color unchanged.
                val c = ThemeColors.parseHex(text.toString()) ?: return
                ThemeColors.toHsv(c).let { h = it[0]; s = it[1]; v = it[2] }
                // Without the opacity option, any alpha in the typed value is dropped.
                a = if (alpha) ThemeColors.a(c) else 255
                show(true); onPreview(color())
            }
        })
        // This first sync fills the field and positions every slider.
        show(false)
        val dialog = settingsDialog(activity).setTitle(title).setView(body)
            .setPositiveButton("完成") { _, _ -> onDone(color()) }
            .setNegativeButton("取消") { _, _ -> onPreview(0) }
            // Back or a tap outside cancels too, and restores the preview.
            .setOnCancelListener { onPreview(0) }
        // Offered only when follow is true; it reports 0 instead of a color.
        if (follow) dialog.setNeutralButton("跟随主题") { _, _ -> onDone(0) }
        dialog.show()
    }
}

@SuppressLint("SetTextI18n")
fun AppSettingsUi.colorRow(
    title: String,
    value: Int,
    onClick: () -> Unit,
): (Int) -> Unit {
    val row = this.value(title, "", 0, onClick)
    // Child 1 is read before the swatch is inserted at index 1, which pushes this label to index
    // 2.
    val valueLabel = row.getChildAt(1) as TextView
    val swatch = View(activity).apply {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    row.addView(swatch, 1, LinearLayout.LayoutParams(dp(22), dp(22)).apply {
        marginEnd = dp(4)
    })
    // A color of 0 shows the follow-theme label with a transparent swatch that keeps its border.
    val update: (Int) -> Unit = { color ->
        valueLabel.text = if (color == 0) "跟随主题" else ThemeColors.hex(color)
        swatch.background = palette.shape(
            if (color == 0) Color.TRANSPARENT else color,
            6,
            palette.appBorder,
        )
        row.contentDescription = "$title，${valueLabel.text}"
    }
    update(value)
    // The caller keeps this function to refresh the row after the picker finishes.
    return update
}
