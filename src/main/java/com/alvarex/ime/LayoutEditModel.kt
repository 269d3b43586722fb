/*
 * Holds an editable grid of key slots with undo and redo. Each edit copies the rows, changes the
 * copy and hands it to commit. commit drops empty rows, ignores a result equal to the current rows
 * or with no rows left, pushes the old snapshot onto the undo stack and clears redo. Undo and redo
 * move whole snapshots between the two stacks, and every method reports whether the rows changed.
 */
package com.alvarex.ime

import kotlin.math.roundToInt

class LayoutEditModel(initial: List<List<KeySlot>>) {
    /**
     * Copies each row so the caller's lists cannot change the model.
     */
    private var currentRows = initial.map { it.toList() }
    private val undoStack = ArrayDeque<List<List<KeySlot>>>()
    private val redoStack = ArrayDeque<List<List<KeySlot>>>()

    /**
     * Snapshots are replaced, never mutated, so history entries stay intact.
     */
    val rows: List<List<KeySlot>> get() = currentRows
    val canUndo: Boolean get() = undoStack.isNotEmpty()
    val canRedo: Boolean get() = redoStack.isNotEmpty()

    private fun commit(next: List<List<KeySlot>>): Boolean {
        val normalized = next.filter { it.isNotEmpty() }
        // Equality is structural, so an edit with no effect adds no history, and an edit that
        // would empty the grid is refused.
        if (normalized == currentRows || normalized.isEmpty()) return false
        undoStack.addLast(currentRows)
        // Keeps at most MAX_HISTORY snapshots and drops the oldest first.
        if (undoStack.size > MAX_HISTORY) undoStack.removeFirst()
        redoStack.clear()
        currentRows = normalized
        return true
    }

    /**
     * Gives null for any out-of-range or negative row or column.
     */
    fun slot(row: Int, column: Int): KeySlot? = currentRows.getOrNull(row)?.getOrNull(column)

    fun move(fromRow: Int, fromColumn: Int, toRow: Int, toColumn: Int): Boolean {
        val slot = slot(fromRow, fromColumn) ?: return false
        if (toRow !in currentRows.indices) return false
        val next = currentRows.map { it.toMutableList() }
        next[fromRow].removeAt(fromColumn)
        // Clamped against the target row as it was before the removal.
        var insertion = toColumn.coerceIn(0, currentRows[toRow].size)
        // Removing from the same row shifts later positions left. Moving column 1 to column 3
        // lands at index 2, before the original third key.
        if (fromRow == toRow && fromColumn < insertion) insertion--
        next[toRow].add(insertion.coerceIn(0, next[toRow].size), slot)
        return commit(next)
    }

    /** Inserts a key; a row before the first or past the last adds a new row. Tokens starting with "@" are rejected. */
    fun insert(token: String, row: Int, column: Int, weight: Float = 1f): Boolean {
        if (token.startsWith("@")) return false
        val next = currentRows.map { it.toMutableList() }.toMutableList()
        when {
            // A row index out of range creates a one-key row, and the column is ignored.
            row < 0 -> next.add(0, mutableListOf(KeySlot(token, weight)))
            row >= next.size -> next.add(mutableListOf(KeySlot(token, weight)))
            else -> next[row].add(column.coerceIn(0, next[row].size), KeySlot(token, weight))
        }
        return commit(next)
    }

    fun remove(row: Int, column: Int): Boolean {
        val slot = slot(row, column) ?: return false
        // Slots whose isBlock is true are kept.
        if (slot.isBlock) return false
        val next = currentRows.map { it.toMutableList() }
        next[row].removeAt(column)
        return commit(next)
    }

    fun resize(row: Int, column: Int, delta: Float): Boolean {
        val slot = slot(row, column) ?: return false
        // Rounds to the nearest quarter, then clamps to 0.5..200. For example, 1 + 0.3 gives 5.2,
        // rounded to 5, so 1.25.
        val weight = ((((slot.weight + delta) * 4f).roundToInt() / 4f).coerceIn(MIN_WEIGHT, MAX_WEIGHT))
        // No history entry when clamping leaves the weight as it was.
        if (weight == slot.weight) return false
        val next = currentRows.map { it.toMutableList() }
        next[row][column] = slot.copy(weight = weight)
        return commit(next)
    }

    /**
     * Goes through commit, so empty rows are dropped and the change is undoable.
     */
    fun replaceAll(next: List<List<KeySlot>>): Boolean = commit(next.map { it.toList() })

    fun undo(): Boolean {
        // Bypasses commit, so no trimming happens here.
        val previous = undoStack.removeLastOrNull() ?: return false
        redoStack.addLast(currentRows)
        currentRows = previous
        return true
    }

    fun redo(): Boolean {
        val next = redoStack.removeLastOrNull() ?: return false
        // The MAX_HISTORY trim is not applied on this path.
        undoStack.addLast(currentRows)
        currentRows = next
        return true
    }

    companion object {
        const val MAX_HISTORY = 100
        const val MIN_WEIGHT = 0.5f
        const val MAX_WEIGHT = 200f
    }
}
