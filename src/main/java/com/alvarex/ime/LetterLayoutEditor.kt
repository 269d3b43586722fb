/*
 * Shows a dialog where the 26 letters are rearranged by swapping pairs, either by tapping two keys
 * in turn or by dragging one onto another. Every button listener shares the letters array and the
 * selected index. render repaints all buttons from that state, and swap exchanges two entries,
 * clears the selection and repaints. Save writes the joined letters to preferences, while the
 * neutral button resets to the standard order without closing.
 */
package com.alvarex.ime

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.Context
import android.content.res.Configuration
import android.view.DragEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

fun showLetterLayoutEditor(context: Context, preferences: KeyboardPreferences) {
    // Uses dark colours when system night mode is on, and density scales the padding.
    with(AlvarexDesign(context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES, context.resources.displayMetrics.density)) {
        val padding = (16 * density).toInt()
        // Working copy, written back only by Save.
        var letters = preferences.letterLayout.toCharArray()
        // -1 means no key is picked yet.
        var selected = -1
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(context).apply {
                text = "拖动字母键换位，也可以依次点两个字母。"
                setPadding(padding, padding, padding, padding)
                setTextColor(appSecondary)
                textSize = 12f
            })
        }
        val buttons = ArrayList<Button>()
        fun render() {
            buttons.forEachIndexed { index, button ->
                button.text = ("" + letters[index])
                // Dimmed to mark the first pick.
                button.alpha = if (index == selected) 0.55f else 1f
            }
        }
        fun swap(first: Int, second: Int) {
            val character = letters[first]
            letters[first] = letters[second]
            letters[second] = character
            selected = -1
            render()
        }
        LetterLayout.rows(letters.concatToString()).forEach { line ->
            root.addView(LinearLayout(context).apply {
                // Only the row length is used; the labels come from render.
                line.indices.forEach { _ ->
                    val currentIndex = buttons.size
                    val button = Button(context).apply {
                        styleAppButton(this, false)
                        isAllCaps = false
                        minWidth = 0; minimumWidth = 0; setPadding(0, 0, 0, 0)
                        // The first tap picks a key and the second swaps with it. Tapping the same
                        // key twice swaps it with itself, which just clears the selection.
                        setOnClickListener { if (selected == -1) { selected = currentIndex; render() } else swap(selected, currentIndex) }
                        // The key's index travels as the drag's local state to the drop target.
                        setOnLongClickListener { startDragAndDrop(ClipData.newPlainText("", ""), View.DragShadowBuilder(this), currentIndex, 0) }
                        setOnDragListener { _, event ->
                            val from = event.localState as? Int ?: return@setOnDragListener false
                            // Ignores drags whose local state is not a valid letter index.
                            if (from !in letters.indices) return@setOnDragListener false
                            when (event.action) {
                                DragEvent.ACTION_DRAG_ENTERED -> alpha = 0.55f
                                // Restores the normal look when a drag leaves or ends.
                                DragEvent.ACTION_DRAG_ENDED, DragEvent.ACTION_DRAG_EXITED -> render()
                                DragEvent.ACTION_DROP -> swap(from, currentIndex)
                            }; true
                        }
                    }
                    buttons += button
                    // Equal weights share the row width evenly.
                    addView(button, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                }
            })
        }
        render()
        val builder = if (context is Activity) settingsDialog(context) else AlertDialog.Builder(context)
        val dialog = builder.setTitle("26 键字母布局").setView(root).setNegativeButton("取消", null)
            .setNeutralButton("恢复默认", null)
            .setPositiveButton("保存") { _, _ -> preferences.letterLayout = letters.concatToString() }
            .create()
        dialog.show()
        // Setting the listener after show() replaces the dialog's default handler, so reset keeps
        // the dialog open.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener { letters = LetterLayout.STANDARD.toCharArray(); selected = -1; render() }
    }
}
