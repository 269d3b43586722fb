package com.alvarex.ime

/**
 * 本次听写的句柄。键盘只拿它"停"或"取消"。
 */
interface VoiceSession {

    /** 停下并收尾 */
    fun stop()

    /** 不出结果直接收摊 */
    fun cancel()
}
