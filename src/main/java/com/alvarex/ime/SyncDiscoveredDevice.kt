/*
 * Holds a discovered device; address, port and transport default to mdns.
 */
package com.alvarex.ime

data class SyncDiscoveredDevice(
    val id: String,
    val name: String,
    val type: String,
    val address: String = "",
    val port: Int = 0,
    val transport: String = "mdns"
)
