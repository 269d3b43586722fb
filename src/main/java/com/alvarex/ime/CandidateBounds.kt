package com.alvarex.ime

/** Screen rectangle of the floating candidate strip, as CandidatePlacement computes it. */
data class CandidateBounds(val x: Int, val y: Int, val width: Int, val height: Int)
