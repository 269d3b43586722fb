/*
 * Forwards each peer and event unchanged to ClipboardSync.received.
 */
package com.alvarex.ime

private class RefreshReceived(
    private val receiver: ClipboardSync,
) : (String, CcspEvent) -> Unit {
    override fun invoke(peer: String, event: CcspEvent) =
        receiver.received(peer, event)
}
