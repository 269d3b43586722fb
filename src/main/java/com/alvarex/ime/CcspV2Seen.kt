/*
 * Plain record tying a group, sender and event id to an expiry value.
 */
package com.alvarex.ime

import java.util.UUID

data class CcspV2Seen(val group: UUID, val sender: UUID, val event: UUID, val expires: Long)
