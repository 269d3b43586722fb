/*
 * Peer with a pin, a name, and a sequence starting at zero.
 */
package com.alvarex.ime

data class CcspPeer(val pin: String, val name: String, val sequence: Long = 0L)
