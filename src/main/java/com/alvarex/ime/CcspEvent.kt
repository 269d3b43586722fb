/*
 * Immutable event record holding an id, a creation time and text, plus a sequence that defaults to
 * one.
 */
package com.alvarex.ime

data class CcspEvent(
    val id: String,
    val created: Long,
    val text: String,
    val sequence: Long = 1L,
) {
    override fun toString(): String =
        "" + id + ", created=" + created + ", text=" + text + ", sequence=" + sequence + ")"
}
