/*
 * Reads and writes the voice-input preferences. General options live in the "keyboard" preferences
 * file, and the cloud key lives in a separate "voice_secret" file. Each getter returns a fixed
 * default when the value is unset, except refine, whose default depends on device memory. Setters
 * write asynchronously with apply. The stored engine id is normalized on read to one of the three
 * known ids.
 */
package com.alvarex.ime

import android.app.ActivityManager
import android.content.Context
import android.content.SharedPreferences

/**
 * 语音输入的设置位——和键盘设置同住 keyboard 偏好。
 */
object VoiceSettings {

    const val SHERPA = "sherpa"
    const val CLOUD = "cloud"
    const val SYSTEM = "system"

    private fun store(context: Context): SharedPreferences =
        context.getSharedPreferences("keyboard", Context.MODE_PRIVATE)

    private fun secret(context: Context): SharedPreferences =
        context.getSharedPreferences("voice_secret", Context.MODE_PRIVATE)

    /** 当前选用的引擎 id */
    fun engine(context: Context): String {
        val id = store(context).getString("voiceEngine", SHERPA)!!
        // setEngine does not validate, so any stored value outside the three ids, for example
        // "foo", is reported as SHERPA.
        return if (id in listOf(SHERPA, SYSTEM, CLOUD)) id else SHERPA
    }

    fun setEngine(context: Context, value: String) {
        store(context).edit().putString("voiceEngine", value).apply()
    }

    /** 自动断句、标点，默认开 */
    fun punctuation(context: Context): Boolean =
        store(context).getBoolean("voicePunctuation", true)

    fun setPunctuation(context: Context, value: Boolean) {
        store(context).edit().putBoolean("voicePunctuation", value).apply()
    }

    /** 热词纠错，默认开 */
    fun hotwords(context: Context): Boolean =
        store(context).getBoolean("voiceHotwords", true)

    fun setHotwords(context: Context, value: Boolean) {
        store(context).edit().putBoolean("voiceHotwords", value).apply()
    }

    /**
     * 二遍精修。默认只在物理内存够大的机器上开，
     * 用 MemoryInfo 看真内存。
     */
    fun refine(context: Context): Boolean =
        store(context).getBoolean("voiceRefine", largeMemory(context))

    /** 物理内存 ≥ 5500MB 才默认精修；查不到按否 */
    fun largeMemory(context: Context): Boolean = try {
        // totalMem is reported in bytes, so the comparison below is made in bytes.
        val info = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .getMemoryInfo(info)
        // On a device reporting 4 GB this is false, so refine defaults to off unless voiceRefine
        // has been stored.
        info.totalMem >= 5767168000L
    } catch (e: Throwable) {
        // Any failure in the memory query counts as not large.
        false
    }

    fun setRefine(context: Context, value: Boolean) {
        store(context).edit().putBoolean("voiceRefine", value).apply()
    }

    /** 按住说，默认关 */
    fun holdToTalk(context: Context): Boolean =
        store(context).getBoolean("voiceHold", false)

    fun setHoldToTalk(context: Context, value: Boolean) {
        store(context).edit().putBoolean("voiceHold", value).apply()
    }

    /* ——— 云端引擎接入 ——— */

    fun cloudUrl(context: Context): String =
        store(context).getString("voiceCloudUrl", "") ?: ""

    fun cloudModel(context: Context): String =
        store(context).getString("voiceCloudModel", "") ?: ""

    /** 密钥和普通设置分开存 */
    fun cloudKey(context: Context): String =
        secret(context).getString("key", "") ?: ""

    /**
     * All three values are trimmed before they are stored.
     */
    fun setCloud(context: Context, url: String, model: String, key: String) {
        store(context).edit()
            .putString("voiceCloudUrl", url.trim())
            .putString("voiceCloudModel", model.trim())
            .apply()
        // The key goes to its own file through a separate apply, so the two edits are not written
        // as one.
        secret(context).edit().putString("key", key.trim()).apply()
    }
}
