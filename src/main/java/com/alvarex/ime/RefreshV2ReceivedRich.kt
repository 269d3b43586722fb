/*
 * Passes each signed event to ClipboardSync.receivedRich as a function value.
 */
package com.alvarex.ime

private class RefreshV2ReceivedRich(
    private val receiver: ClipboardSync,
) : (CcspV2SignedEvent) -> Unit {
    override fun invoke(event: CcspV2SignedEvent) {
        receiver.receivedRich(event)
    }
}
