/*
 * Immutable snapshot of protocol state: peers, history, pending deliveries and a sequence counter,
 * plus nullable v2 fields that stay null until set.
 */
package com.alvarex.ime

internal data class CcspState(
    val peers: List<CcspPeer> = emptyList(),
    val history: List<CcspHistory> = emptyList(),
    val pending: List<CcspDelivery> = emptyList(),
    val sequence: Long = 0,
    val outcomes: List<CcspDeliveryStatus>? = null,
    val v2Link: CcspV2Link? = null,
    val v2Pending: List<CcspV2Event>? = null,
    val v2Seen: List<CcspV2Seen>? = null,
    val v2Contacts: Map<String, Long>? = null,
    val v2RichInbox: List<CcspV2SignedEvent>? = null
)
