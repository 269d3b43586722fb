/*
 * Keeps unsaved edits to the keyboard theme and to per-page key rows, with undo, redo and saving.
 * Each accepted change pushes a snapshot of the theme and the edited-page map onto the undo stack
 * and clears redo. `savedTheme` and `savedLayouts` track what was last persisted, and `dirty`
 * compares against them. `live` is a preview theme shown over `theme` until the next `setTheme` or
 * restore. `onChange` fires after every change, undo, redo and save.
 */
package com.alvarex.ime

import android.content.Context
import kotlin.collections.ArrayDeque

class StudioDraft(private val context: Context, private val prefs: KeyboardPreferences) {
    /**
     * The map is copied, but the row lists inside it are shared, not copied.
     */
    private data class Snapshot(val theme: KeyboardTheme, val layouts: Map<String, List<List<KeySlot>>>)

    var theme = KeyboardTheme.load(context)
        private set
    var live: KeyboardTheme? = null
    val shownTheme get() = live ?: theme
    /**
     * Keyed as "keyboard/page" and holds only pages edited in this draft.
     */
    private val layouts = mutableMapOf<String, List<List<KeySlot>>>()
    private var savedTheme = theme
    /**
     * Filled for a page on its first edit and updated by `save`.
     */
    private val savedLayouts = mutableMapOf<String, List<List<KeySlot>>>()
    // Each page's rows before its first edit, which undo goes back to once that edit is undone.
    private val originalLayouts = mutableMapOf<String, List<List<KeySlot>>>()
    private val undoStack = ArrayDeque<Snapshot>()
    private val redoStack = ArrayDeque<Snapshot>()
    var onChange: (() -> Unit)? = null

    val canUndo get() = undoStack.isNotEmpty()
    val canRedo get() = redoStack.isNotEmpty()

    /**
     * Keyboard "nine" reads `layoutPresetNine`; any other name reads `layoutPreset26`.
     */
    fun preset(keyboard: String): String =
        prefs.store.getString(if (keyboard == "nine") "layoutPresetNine" else "layoutPreset26",
            "alvarex") ?: "alvarex"

    private fun storedRows(keyboard: String, page: String) =
        KeyboardLayouts.stored(context, keyboard, page)
            ?: KeyboardLayouts.builtIn(keyboard, page, preset(keyboard))

    private fun key(keyboard: String, page: String) = "$keyboard/$page"

    fun draftLayout(keyboard: String, page: String) = layouts[key(keyboard, page)]
    fun rows(keyboard: String, page: String) = layouts[key(keyboard, page)] ?: storedRows(keyboard, page)

    private fun snapshot() = Snapshot(theme, LinkedHashMap(layouts))
    private fun record() {
        undoStack.addLast(snapshot())
        // Once the stack is longer than `MAX_HISTORY`, the oldest snapshot is dropped.
        if (undoStack.size > LayoutEditModel.MAX_HISTORY) undoStack.removeFirst()
        redoStack.clear()
    }

    fun setTheme(next: KeyboardTheme, history: Boolean = true) {
        live = null
        // An unchanged theme adds no history, but the live preview is still cleared and listeners
        // are notified.
        if (next == theme) { onChange?.invoke(); return }
        // With `history` false, neither an undo entry is added nor the redo stack cleared.
        if (history) record()
        theme = next
        onChange?.invoke()
    }

    fun setRows(keyboard: String, page: String, rows: List<List<KeySlot>>) {
        val k = key(keyboard, page)
        val clean = rows.filter { it.isNotEmpty() }
        // Empty rows are dropped first; an all-empty result or one equal to the current rows
        // changes nothing.
        if (clean.isEmpty() || clean == this.rows(keyboard, page)) return
        // The first edit of a page records its stored rows as both the saved baseline and the undo
        // fallback.
        if (k !in savedLayouts) savedLayouts[k] = storedRows(keyboard, page).also { originalLayouts[k] = it }
        record()
        layouts[k] = clean
        onChange?.invoke()
    }

    private fun restore(value: Snapshot) {
        theme = value.theme
        live = null
        // Pages missing from the snapshot were not edited yet then, so they go back to their rows
        // before the first edit; the stored rows may since hold a saved edit.
        layouts.keys.toList().forEach { if (it !in value.layouts) layouts[it] = originalLayouts.getValue(it) }
        layouts.putAll(value.layouts)
    }
    fun undo(): Boolean {
        val previous = undoStack.removeLastOrNull() ?: return false
        // The current state goes onto the redo stack before the older one is restored.
        redoStack.addLast(snapshot())
        restore(previous)
        onChange?.invoke()
        return true
    }
    fun redo(): Boolean {
        val next = redoStack.removeLastOrNull() ?: return false
        undoStack.addLast(snapshot())
        restore(next)
        onChange?.invoke()
        return true
    }

    val dirty get() = theme != savedTheme ||
        layouts.any { it.value != savedLayouts[it.key] }

    fun save() {
        // A theme that still points at the draft background file is committed even if it is
        // otherwise unchanged.
        if (theme != savedTheme || theme.backgroundImage == "theme/bg-draft.jpg") {
            val committed = BackgroundImage.commitDraft(context, theme.backgroundImage)
            // Uses the committed path so the saved theme and `savedTheme` both refer to it.
            if (committed != theme.backgroundImage) theme = theme.copy(backgroundImage = committed)
            KeyboardTheme.save(context, theme)
        }
        layouts.forEach { (key, rows) ->
            if (rows != savedLayouts[key]) {
                // With limit 2, "nine/main" splits into "nine" and "main", and any later '/' stays
                // in the page name.
                val parts = key.split('/', limit = 2)
                // Rows equal to the preset's built-in rows clear the custom copy instead of saving
                // one.
                if (rows == KeyboardLayouts.builtIn(parts[0], parts[1], preset(parts[0])))
                    KeyboardLayouts.clearCustom(context, parts[0], parts[1])
                else KeyboardLayouts.saveCustom(context, parts[0], parts[1], rows)
                savedLayouts[key] = rows
            }
        }
        savedTheme = theme
        onChange?.invoke()
    }
}
