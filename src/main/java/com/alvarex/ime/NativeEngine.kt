/*
 * Wraps one native engine session. The constructor opens a handle from the system path and an
 * optional user path. step sends one event to the native side and turns its JSON reply into an
 * EngineState, and move pages by calling step repeatedly. When a user directory is given, opening
 * and kind-10 steps run inside UserDataBackup.withCurrentData, and the value it supplied at open
 * time is kept in generation for later comparison. installData must run first to produce the asset
 * directory, and close releases the handle.
 */
package com.alvarex.ime

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * One engine session. Owns a native handle that is released by [close].
 */
class NativeEngine(private val system: File, private val user: File?, private val learn: Boolean) : AutoCloseable {

    private val userData = user?.let(::UserDataBackup)
    private var generation = 0L
    /**
     * This initializer relies on userData and generation being initialised above it, because
     * property initializers run in declaration order.
     */
    private var handle: Long =
        userData?.withCurrentData { generation = it; open() } ?: open()

    private fun open(): Long {
        // Paths are passed as UTF-8 bytes, and a null user path becomes an empty array; learn
        // selects flags 7 instead of 5.
        return nativeCreate(system.path.encodeToByteArray(), user?.path.orEmpty().encodeToByteArray(), if (learn) 7 else 5)
    }

    /**
     * With no user directory this is always true; otherwise it compares the value withCurrentData
     * supplies now against the one captured at open.
     */
    fun isUserDataCurrent(): Boolean = userData?.withCurrentData { it == generation } ?: true

    fun step(kind: Int = 4, code: Int = 0, argument: String? = null): EngineState {
        // After close the handle is 0, so this throws IllegalStateException.
        check(handle != 0L)
        val result = if (kind == 10 && userData != null) {
            // If the user data changed since this engine opened it, send kind 4 instead.
            userData.withCurrentData { nativeStep(handle, if (generation != it) 4 else kind, code, null) }
        } else {
            nativeStep(handle, kind, code, argument?.encodeToByteArray())
        }
        // Every key read below must be present with the expected type, or the org.json getters
        // throw JSONException.
        val json = JSONObject(result.decodeToString())
        val candidates = json.getJSONArray("candidates")
        return EngineState(
            commit = json.getString("commit"),
            eaten = json.getBoolean("eaten"),
            preedit = json.getString("preedit"),
            chinese = json.getBoolean("chinese"),
            page = json.getInt("page"),
            more = json.getBoolean("more"),
            highlight = json.getInt("highlight"),
            candidates = List(candidates.length()) { candidates.getString(it) },
        )
    }

    /** Pages towards [page]; false if paging stops making progress. */
    fun move(page: Int): Boolean {
        // Example: at page 0 with target 2 and more set, kind 5 yields page 1 and then page 2, so
        // this returns true. A reply that does not move the page in the requested direction
        // returns false instead of looping.
        var state = step()
        while (state.page != page) {
            val forward = state.page < page
            if (forward && !state.more) return false

            val next = step(if (forward) 5 else 6)
            if (forward && next.page <= state.page || !forward && next.page >= state.page) return false
            state = next
        }
        return true
    }

    override fun close() {
        if (handle != 0L) nativeDestroy(handle)
        // Zeroing the handle makes a second close skip nativeDestroy.
        handle = 0
    }

    private external fun nativeCreate(system: ByteArray, user: ByteArray, flags: Int): Long
    private external fun nativeStep(handle: Long, kind: Int, code: Int, argument: ByteArray?): ByteArray
    private external fun nativeDestroy(handle: Long)

    companion object {
        init {
            System.loadLibrary("hexcore")
            System.loadLibrary("alvarex_jni")
        }

        /**
         * Copies the bundled EngineData assets into a version-keyed directory,
         * skipping files that are already present.
         */
        @Synchronized
        fun installData(context: Context): File {
            // Files that already exist are never overwritten, so changed assets only arrive under
            // a different directory name.
            val dir = File(context.filesDir, "EngineData-ef3930f")
            dir.mkdirs()
            copyAssets(context, "EngineData", dir)
            return dir
        }

        private fun copyAssets(context: Context, path: String, target: File) {
            // An empty listing is treated as a single file; a non-empty listing is treated as a
            // directory and is walked recursively.
            val children = context.assets.list(path).orEmpty()
            if (children.isNotEmpty()) {
                target.mkdirs()
                for (child in children) copyAssets(context, "$path/$child", File(target, child))
                return
            }
            if (target.exists()) return

            // Copy to a temporary file first so a partial copy never appears under the final name.
            val staging = File(target.parentFile, "${target.name}.tmp")
            context.assets.open(path).use { input ->
                staging.outputStream().use { input.copyTo(it) }
            }
            // A failed rename throws IllegalStateException; the next attempt truncates the
            // leftover temporary file and copies it again.
            check(staging.renameTo(target))
        }
    }
}
