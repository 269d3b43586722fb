/*
 * Defines recipient kinds, each with a time-to-live in milliseconds.
 */
package com.alvarex.ime

import java.util.concurrent.TimeUnit

enum class CcspRecipient(val ttlMillis: Long) {
	IMMEDIATE(TimeUnit.HOURS.toMillis(1)),
	INBOX(TimeUnit.DAYS.toMillis(1))
}
