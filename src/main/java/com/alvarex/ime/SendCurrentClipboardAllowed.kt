/*
 * Wraps ClipboardSync.sendCurrentClipboardAllowed as a no-argument Boolean function.
 */
package com.alvarex.ime

private class SendCurrentClipboardAllowed(
    private val sync: ClipboardSync,
) : () -> Boolean {
    override fun invoke(): Boolean =
        sync.sendCurrentClipboardAllowed()
}
