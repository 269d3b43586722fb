package com.alvarex.ime

/** Repeats the delete action every 60 ms until removed from the handler. */
class KeyboardViewDeleteRepeater(private val keyboard: KeyboardView) : Runnable {
    override fun run() {
        // The repost below runs even when onAction is null.
        keyboard.onAction?.invoke("DEL")
        keyboard.handler.postDelayed(this, 60)
    }
}
