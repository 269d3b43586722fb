/*
 * Engine contract: a non-null unavailableReason means the engine cannot start, and start may
 * return null on failure.
 */
package com.alvarex.ime

import android.content.Context

/** 语音识别引擎抽象。 */
interface VoiceEngine {
    val id: String
    fun unavailableReason(context: Context): String?
    fun start(context: Context, language: String, callback: VoiceCallback): VoiceSession?
    fun release() = Unit
}
