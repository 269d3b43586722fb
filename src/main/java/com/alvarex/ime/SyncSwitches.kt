/*
 * Holds three on/off flags: clipboard, user words and phrases.
 */
package com.alvarex.ime

data class SyncSwitches(
    val clipboard: Boolean,
    val userWords: Boolean,
    val phrases: Boolean,
)
