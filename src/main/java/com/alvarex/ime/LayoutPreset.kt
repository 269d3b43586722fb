package com.alvarex.ime

/** One of the layout templates in [KeyboardLayouts.presets]; the id is one of [KeyboardPreferences.PRESETS]. */
data class LayoutPreset(val id: String, val title: String)
