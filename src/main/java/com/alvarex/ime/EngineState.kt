/*
 * Snapshot of engine output: committed text, preedit and one candidate page.
 */
package com.alvarex.ime

data class EngineState(
    val commit: String,
    val eaten: Boolean,
    val preedit: String,
    val chinese: Boolean,
    val page: Int,
    val more: Boolean,
    val highlight: Int,
    val candidates: List<String>
)
