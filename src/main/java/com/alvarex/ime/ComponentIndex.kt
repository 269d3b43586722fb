/*
 * Loads the component lookup from an asset once and caches it, using double-checked locking on a
 * volatile field. A failed read throws IOException and caches nothing, so the next call retries.
 */
package com.alvarex.ime

import android.content.Context
import java.io.IOException

object ComponentIndex {
    @Volatile private var cached: ComponentLookup? = null

    @Throws(IOException::class)
    fun get(context: Context): ComponentLookup =
        cached ?: synchronized(this) {
            cached ?: context.assets.open(ComponentLookup.ASSET_PATH)
                .bufferedReader().use(ComponentLookup::load)
                .also { cached = it }
        }
}
