/*
 * Recognition listener in which partial text and level default to no-ops, so only onFinal must be
 * implemented.
 */
package com.alvarex.ime

interface VoiceCallback {
    fun onPartial(text: String) = Unit
    fun onLevel(level: Float) = Unit
    fun onFinal(text: String, error: String?)
}
