/*
 * Records one outcome for one event id and target at a time value.
 */
package com.alvarex.ime

data class CcspDeliveryStatus(
    val eventId: String,
    val target: String,
    val time: Long,
    val outcome: CcspDeliveryOutcome,
)
