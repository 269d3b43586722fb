/*
 * Exposes ClipboardSync.domainEnabled as an Int-to-Boolean function value.
 */
package com.alvarex.ime

private class RefreshV2DomainEnabled(
    private val receiver: ClipboardSync,
) : (Int) -> Boolean {
    override fun invoke(domain: Int): Boolean =
        receiver.domainEnabled(domain)
}
