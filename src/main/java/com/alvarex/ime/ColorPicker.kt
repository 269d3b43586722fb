package com.alvarex.ime

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

@SuppressLint("SetTextI18n")
fun AppSettingsUi.colorRow(
    title: String,
    value: Int,
    onClick: () -> Unit,
): (Int) -> Unit {
    val row = this.value(title, "", 0, onClick)
    val valueLabel = row.getChildAt(1) as TextView
    val swatch = View(activity).apply {
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    // The label was fetched at index 1 before the swatch takes that slot and pushes it right.
    row.addView(swatch, 1, LinearLayout.LayoutParams(dp(22), dp(22)).apply {
        marginEnd = dp(4)
    })
    // A color of 0 means follow the theme and shows a transparent swatch. Callers keep this to
    // refresh the row.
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
    return update
}
