/*
 * Finds nearby sync peers in two ways at once and reports the merged result through the changed
 * callback. Construction starts DNS-SD discovery and, when the scan permission is granted, a
 * low-latency BLE scan. Both sources write into one map keyed by a 32-character hex device id.
 * mDNS services are resolved to get the host, port and TXT attributes, while BLE service data
 * gives only the id, platform and name. After each update the callback gets the whole list sorted
 * by id. The concurrent collections and the volatile flag hold the state shared by both sources'
 * callbacks, and close empties the map.
 */
package com.alvarex.ime

import android.Manifest
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.ParcelUuid
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal class SyncDiscovery(
    private val context: Context,
    private val changed: (List<SyncDiscoveredDevice>) -> Unit,
) : AutoCloseable {
    /**
     * Checked by the found, resolved and scan callbacks so that results arriving after close are
     * dropped.
     */
    @Volatile
    private var closed = false
    private val manager = context.getSystemService(NsdManager::class.java)
    /**
     * Null when there is no Bluetooth manager or adapter, or when the scanner getter throws, so
     * every later use goes through the safe call.
     */
    private val scanner = run {
        val bluetoothManager = context.getSystemService(BluetoothManager::class.java)
        val bluetoothAdapter = bluetoothManager?.adapter
        if (bluetoothManager == null || bluetoothAdapter == null) null
        else runCatching { bluetoothAdapter.bluetoothLeScanner }.getOrNull()
    }
    /**
     * The BLE and mDNS forms of an id match. For example, a UUID read as
     * 00112233-4455-6677-8899-aabbccddeeff is stored as 00112233445566778899aabbccddeeff, which is
     * the same format the sid check requires.
     */
    private val devices = ConcurrentHashMap<String, SyncDiscoveredDevice>()
    /**
     * Service names with a resolve in progress. A failed add means that name is already being
     * resolved, so a duplicate found event starts no second resolve.
     */
    private val resolving = ConcurrentHashMap.newKeySet<String>()

    private val nsd = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(type: String, error: Int) = Unit
        override fun onStopDiscoveryFailed(type: String, error: Int) = Unit
        override fun onDiscoveryStarted(type: String) = Unit
        override fun onDiscoveryStopped(type: String) = Unit
        override fun onServiceFound(info: NsdServiceInfo) {
            if (closed || !resolving.add(info.serviceName)) return
            runCatching {
                manager.resolveService(info, object : NsdManager.ResolveListener {
                    override fun onResolveFailed(service: NsdServiceInfo, error: Int) {
                        resolving.remove(info.serviceName)
                    }
                    override fun onServiceResolved(service: NsdServiceInfo) {
                        resolving.remove(info.serviceName)
                        if (closed) return
                        // TXT values are byte arrays. A record is accepted only with v exactly "2"
                        // and a sid of 32 lowercase hex characters.
                        val version = service.attributes["v"]?.toString(Charsets.US_ASCII)
                        val rawDeviceId = service.attributes["sid"]?.toString(Charsets.US_ASCII)
                        if (version != "2" ||
                            rawDeviceId == null ||
                            !Regex("[0-9a-f]{32}").matches(rawDeviceId)
                        ) return
                        val host = service.host ?: return
                        // Wildcard, loopback and multicast hosts, and ports outside 1 to 65535,
                        // are not stored.
                        if (host.isAnyLocalAddress ||
                            host.isLoopbackAddress ||
                            host.isMulticastAddress ||
                            service.port !in 1..65535
                        ) return
                        val name = service.attributes["name"]
                            ?.toString(Charsets.UTF_8)
                            ?.take(64) ?: "Nearby device"
                        // A missing or non-numeric platform becomes 0, which platformName maps to
                        // "unknown".
                        val platform = service.attributes["platform"]
                            ?.toString(Charsets.US_ASCII)
                            ?.toLongOrNull() ?: 0L
                        // A resolved mDNS entry overwrites any BLE-only entry with the same id, so
                        // the device gains an address and port.
                        devices[rawDeviceId] = SyncDiscoveredDevice(
                            rawDeviceId,
                            name,
                            platformName(platform),
                            host.hostAddress.orEmpty(),
                            service.port,
                            "mdns",
                        )
                        changed(devices.values.sortedBy { it.id })
                    }
                })
            }.onFailure { resolving.remove(info.serviceName) }
        }

        override fun onServiceLost(info: NsdServiceInfo) {
            devices.entries.removeAll {
                it.key == info.serviceName || info.serviceName.startsWith(it.key)
            }
            changed(devices.values.sortedBy { it.id })
        }
    }

    private val ble = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            if (closed) return
            val data = result.scanRecord?.getServiceData(SERVICE) ?: return
            val device = runCatching {
                // Over-long payloads are rejected before decoding, and any exception from the
                // reader also yields null.
                if (data.size > 96) return@runCatching null
                // Service data: [version 2, 0, id, platform, name]
                val reader = CcspV2Wire.Reader(data)
                if (reader.arraySize(5) != 5 ||
                    reader.uint() != 2L ||
                    reader.uint() != 0L
                ) return@runCatching null
                // The id is only built after the array size of 5 and the leading values 2 and 0
                // have been checked.
                val id = reader.id().toString().replace("-", "")
                val platform = reader.uint()
                val name = reader.text(64)
                reader.finish()
                // Only platform codes 1 to 6 are accepted, and the name must be non-blank with no
                // control characters.
                if (platform !in 1L..6L || name.isBlank() || name.any(Char::isISOControl)) {
                    return@runCatching null
                }
                // An empty address and port 0 mark an entry known only from BLE.
                SyncDiscoveredDevice(id, name, platformName(platform), "", 0, "ble")
            }.getOrNull()
            if (device != null) {
                // An entry that already has an address (from mDNS) is kept.
                devices.compute(device.id) { _, current ->
                    if (current?.address.isNullOrBlank()) device else current
                }
                // The callback fires on every accepted advertisement, even when compute kept the
                // existing entry.
                changed(devices.values.sortedBy { it.id })
            }
        }
    }

    /**
     * This block comes after the listener fields, so nsd and ble already exist when they are
     * registered.
     */
    init {
        runCatching {
            manager.discoverServices("_alvarex-pair._tcp.", NsdManager.PROTOCOL_DNS_SD, nsd)
        }
        val permission = if (Build.VERSION.SDK_INT >= 31) {
            Manifest.permission.BLUETOOTH_SCAN
        } else {
            Manifest.permission.ACCESS_FINE_LOCATION
        }
        // Without the permission only mDNS discovery runs.
        if (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            runCatching {
                scanner?.startScan(
                    listOf(ScanFilter.Builder().setServiceData(SERVICE, ByteArray(0)).build()),
                    ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    ble,
                )
            }
        }
    }

    /**
     * Each stop call is wrapped so that a source which failed to start does not make close throw.
     */
    override fun close() {
        closed = true
        runCatching { manager.stopServiceDiscovery(nsd) }
        runCatching { scanner?.stopScan(ble) }
        devices.clear()
    }

    /**
     * mDNS platform values are not range-checked, so any code outside 1 to 6 shows as "unknown".
     */
    private fun platformName(platform: Long): String = when (platform) {
        1L -> "Windows"
        2L -> "Android"
        3L -> "iOS"
        4L -> "macOS"
        5L -> "HarmonyOS"
        6L -> "Linux"
        else -> "unknown"
    }

    companion object {
        /**
         * The UUID that both the scan filter and getServiceData use to select the advertisement
         * payload.
         */
        val SERVICE =
            ParcelUuid(UUID.fromString("5a8e9c21-5d33-4f81-9f4f-772d44883b00"))
    }
}
