/*
 * Settings screen for voice input. It applies the saved theme override when attached, then fills a
 * vertical list inside a scroll view with buildVoiceSettings.
 */
package com.alvarex.ime

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView

/**
 * 语音输入的设置页。
 */
class VoiceSettingsActivity : Activity() {

    /** Applies the app theme saved under "appearance" as the other screens do. */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // A null override leaves the base configuration unchanged.
        appThemeOverride(base)?.let(::applyOverrideConfiguration)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "语音输入"

        val scroll = ScrollView(this)

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            buildVoiceSettings(this@VoiceSettingsActivity, this)
        }
        // The ScrollView holds the single LinearLayout child, so a long list of options can
        // scroll.
        scroll.addView(root)
        setContentView(scroll)
    }

}
