/*
 * Adapts ClipboardSync.notifyChanged into a no-argument function value.
 */
package com.alvarex.ime

private class RefreshNotifyChanged(
    private val receiver: ClipboardSync,
) : () -> Unit {
    override fun invoke() = receiver.notifyChanged()
}
