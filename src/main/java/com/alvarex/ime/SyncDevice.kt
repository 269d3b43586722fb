/*
 * Holds a sync device with its online state and optional last sync time.
 */
package com.alvarex.ime

data class SyncDevice(val id: String, val name: String, val type: String, val online: Boolean, val lastSyncTime: Long?)
