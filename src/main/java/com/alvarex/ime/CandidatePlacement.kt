/*
 * Centers the strip horizontally and clamps the width, anchor and height to the screen. The top
 * sits one margin above the anchor, e.g. anchor 1000, height 100, margin 8 gives top 892.
 */
package com.alvarex.ime

/** Places the anchored candidate strip above the keyboard and inside the screen. */
object CandidatePlacement {
  fun place(
    screenWidth: Int,
    screenHeight: Int,
    keyboardTop: Int,
    requestedWidth: Int,
    requestedHeight: Int,
    margin: Int,
  ): CandidateBounds {
    val width = requestedWidth.coerceIn(1, maxOf(1, screenWidth - margin * 2))
    val anchor = keyboardTop.coerceIn(margin + 1, maxOf(margin + 1, screenHeight - margin))
    val roomHeight = maxOf(1, anchor - margin * 2)
    val height = requestedHeight.coerceIn(1, roomHeight)
    val left = (screenWidth - width) / 2
    val top = (anchor - height - margin).coerceAtLeast(margin)
    return CandidateBounds(left, top, width, height)
  }
}
