/*
 * Holds one sync conflict: record, operation, revision and an optional value.
 */
package com.alvarex.ime

data class SyncConflict(val recordId: String, val operationId: String, val revision: Long, val value: String?)
