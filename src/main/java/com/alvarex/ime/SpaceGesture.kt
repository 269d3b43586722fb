/*
 * Classifies a drag offset into a SpaceDirection and converts horizontal travel into whole cursor
 * steps.
 */
package com.alvarex.ime

import kotlin.math.abs

class SpaceGesture(
  private val horizontal: Float,
  private val vertical: Float,
  private val step: Float
) {
  private var cursorTravel = 0f

  fun direction(dx: Float, dy: Float) = when {
    dy <= -vertical && -dy > abs(dx) -> SpaceDirection.Up
    abs(dx) >= horizontal && abs(dx) > abs(dy) -> SpaceDirection.Cursor
    dy >= vertical || abs(dx) >= vertical * 1.5f || abs(dy) >= vertical * 1.5f -> SpaceDirection.Cancel
    else -> SpaceDirection.Waiting
  }

  /**
   * dx is the total offset. Already consumed travel is subtracted, and truncation carries the
   * remainder forward; for example, with step 20, dx 45 gives 2 steps.
   */
  fun cursorSteps(dx: Float): Int {
    val steps = ((dx - cursorTravel) / step).toInt()
    cursorTravel += steps * step
    return steps
  }
}
