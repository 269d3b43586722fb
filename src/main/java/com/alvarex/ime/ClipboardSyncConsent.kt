package com.alvarex.ime

object ClipboardSyncConsent {
    /**
     * Only a Boolean true under this key enables sync. Without it, missing send or receive flags
     * count as enabled.
     */
    const val KEY = "sync_clipboard"

    // An explicit KEY entry decides; otherwise fall back to the legacy flags.
    fun enabled(values: Map<String, *>): Boolean =
        if (values.containsKey(KEY)) values[KEY] == true
        else values["active"] == true && values["apply"] == true &&
            values["send"] != false && values["receive"] != false
}
