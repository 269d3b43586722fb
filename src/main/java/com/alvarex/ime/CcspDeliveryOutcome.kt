/*
 * Three possible results per delivery: received, expired, or queue limit.
 */
package com.alvarex.ime

enum class CcspDeliveryOutcome { RECEIVED, EXPIRED, QUEUE_LIMIT }
