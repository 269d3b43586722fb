/*
 * Pairs a key token with its relative width; "@"-prefixed tokens are blocks.
 */
package com.alvarex.ime

/**
 * 一个逻辑槽位：token 是按键令牌，weight 是相对列宽（用于块占多个键位）。
 */
data class KeySlot(val token: String, val weight: Float = 1f) {
    val isBlock: Boolean get() = token.startsWith("@")
}
