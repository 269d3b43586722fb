/*
 * Forwards each role and event to ClipboardSync.received, returning Unit.
 */
package com.alvarex.ime

private class RefreshV2Received(
    private val receiver: ClipboardSync,
) : (String, CcspEvent) -> Unit {
    override fun invoke(role: String, event: CcspEvent) {
        receiver.received(role, event)
    }
}
