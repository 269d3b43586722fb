package com.alvarex.ime

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.drawable.InsetDrawable
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.TextView

fun settingsDialog(
    activity: Activity,
    dangerous: Boolean = false,
): AlertDialog.Builder {
    val theme =
        if (activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
            Configuration.UI_MODE_NIGHT_YES
        ) {
            android.R.style.Theme_Material_Dialog_Alert
        } else {
            android.R.style.Theme_Material_Light_Dialog_Alert
        }
    return object : AlertDialog.Builder(activity, theme) {
        override fun create(): AlertDialog {
            val alert = super.create()
            alert.setOnShowListener { _ ->
                val density = activity.resources.displayMetrics.density
                val dark = activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
                val design = AlvarexDesign(dark, density)
                alert.window?.setDimAmount(0.32f)
                val inset = (16f * density).toInt()
                alert.window?.setBackgroundDrawable(InsetDrawable(design.shape(design.appSurface, 12), inset))
                val metrics = activity.resources.displayMetrics
                val width = minOf(metrics.widthPixels, (400f * density).toInt())
                alert.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
                alert.window?.decorView?.let { styleViews(design, it) }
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

        private fun styleViews(
            design: AlvarexDesign,
            view: android.view.View,
        ) {
            when (view) {
                is EditText -> design.styleAppField(view)
                is TextView -> {
                    view.setTextColor(design.appText)
                    if (view is CheckedTextView) view.checkMarkTintList = ColorStateList.valueOf(design.appAccent)
                }
            }
            if (view is ViewGroup) for (index in 0 until view.childCount) styleViews(design, view.getChildAt(index))
        }

        override fun show(): AlertDialog = create().apply { show() }
    }
}
