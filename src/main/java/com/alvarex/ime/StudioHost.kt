package com.alvarex.ime

/**
 * The contract the Studio's tabs use to talk back to the host.
 */
internal interface StudioHost {
    val prefs: KeyboardPreferences

    fun exportTheme()

    fun importTheme()

    fun recropImage()

    val current: KeyboardTheme

    fun commit(theme: KeyboardTheme)

    fun preview(theme: KeyboardTheme)

    fun renderBackground(theme: KeyboardTheme)

    fun focusFloatingPreview(floating: Boolean)

    fun pickImage()

    fun pickFont()

    fun toast(text: String)
}
