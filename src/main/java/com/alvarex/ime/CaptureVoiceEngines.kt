/*
 * Capture sample rate in hertz. CapturedVoice also derives its 60-second cap from it.
 */
package com.alvarex.ime

const val VOICE_RATE = 16_000
