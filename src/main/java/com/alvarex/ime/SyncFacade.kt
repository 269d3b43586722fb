/*
 * Wraps the process-wide ClipboardSync engine in a singleton that UI code uses for sync switches,
 * device lists, scanning, pairing prompts and conflict resolution. Blocking engine work runs on
 * one single-thread executor, and results and pairing events are posted back to the main looper.
 * Each pairing prompt is stored as a CompletableFuture in answers under a random request id and
 * announced to observers as a SyncPairingEvent. agree, reject or confirmSixDigits later removes
 * and completes that future. startScan and stopScan share a generation counter, so a page opened
 * by an outdated scan is closed rather than kept.
 */
package com.alvarex.ime

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

class SyncFacade private constructor(context: Context) {
    private val app = context.applicationContext
    private val sync = ClipboardSync.get(app)
    private val main = Handler(Looper.getMainLooper())
    private val work = Executors.newSingleThreadExecutor()
    /**
     * Incremented by each stopScan. A scan captures the value and adopts its page only if the
     * value is unchanged when its main-thread post runs.
     */
    private val scanGeneration = AtomicLong()
    private var discovery: SyncDiscovery? = null
    private var page: CcspV2MobilePairPage? = null
    /**
     * Removing an entry before completing it means a second agree or reject for the same id finds
     * nothing and returns false.
     */
    private val answers = ConcurrentHashMap<String, CompletableFuture<Boolean>>()
    private val pairingObservers = CopyOnWriteArrayList<(SyncPairingEvent) -> Unit>()
    private var mobileApproval: CcspV2MobileApproval? = null
    private val names: SharedPreferences = app.getSharedPreferences("sync-device-names", Context.MODE_PRIVATE)
    private val confirmationCodes = ConcurrentHashMap<String, String>()
    // Bridges the older engine's process-wide pairing prompt into pairing events.
    private var legacyPrompt: Pair<String, String>? = null
    private val legacyObserver = sync.observe {
        val prompt = sync.pairingPrompt
        // Pair equality means repeated notifications carrying the same prompt raise only one
        // confirmation event.
        if (prompt != null && prompt != legacyPrompt) {
            val future = CompletableFuture<Boolean>()
            // Only an answer of exactly true accepts. A false or null result declines through
            // confirmPair(false).
            future.whenComplete { approved, _ -> sync.confirmPair(approved == true) }
            confirm(prompt.first, prompt.second, future)
        }
        // Recorded on every notification, including null, so the same prompt reappearing after
        // being cleared is forwarded again.
        legacyPrompt = prompt
    }

    fun switches() = SyncSwitches(
        sync.enabled,
        sync.domainEnabled(CcspV2UserData.WORDS),
        sync.domainEnabled(CcspV2UserData.PHRASES),
    )

    /**
     * All three flags are written together, so each single-flag setter below copies the current
     * switches with one field changed.
     */
    fun setSwitches(value: SyncSwitches) {
        sync.settings.edit()
            .putBoolean("sync_clipboard", value.clipboard)
            .putBoolean("sync_user_words", value.userWords)
            .putBoolean("sync_phrases", value.phrases)
            .apply()
    }
    fun setClipboardEnabled(enabled: Boolean) = setSwitches(switches().copy(clipboard = enabled))
    fun setUserWordsEnabled(enabled: Boolean) = setSwitches(switches().copy(userWords = enabled))
    fun setPhrasesEnabled(enabled: Boolean) = setSwitches(switches().copy(phrases = enabled))
    fun observeSwitches(callback: (SyncSwitches) -> Unit) = sync.observe { callback(switches()) }

    fun devices(): List<SyncDevice> {
        val link = sync.v2State.v2Link
        // The local device's own roster entry is dropped. The name comes from the one saved by
        // connect, else the link's peer name, else a fixed label. The type defaults to "unknown".
        val pairedV2 = (link?.roster?.members ?: emptyList())
            .filterNot { it.deviceId == sync.v2Identity.deviceId }
            .map { member ->
                val id = member.deviceId.toString()
                SyncDevice(
                    id,
                    names.getString(id, null) ?: link?.peerName ?: "Paired device",
                    names.getString("type/$id", "unknown")!!,
                    sync.isOnline(member.deviceId),
                    sync.lastSynced(id),
                )
            }
        // Legacy peers are listed by their PIN.
        val transitional = sync.peers.map {
            // A legacy peer counts as online whenever any last contact is recorded.
            SyncDevice(it.pin, it.name, "Android", sync.lastContact(it.pin) != null, sync.lastContact(it.pin))
        }
        return pairedV2 + transitional
    }
    fun observeDevices(callback: (List<SyncDevice>) -> Unit) = sync.observe { callback(devices()) }
    /**
     * API 31 and above need Bluetooth scan and connect, below that fine location, and API 37 and
     * above also local network access. Only ungranted permissions are returned, so an empty list
     * means nothing to request.
     */
    fun requiredPermissions(): List<String> = buildList {
        if (Build.VERSION.SDK_INT >= 31) {
            add(Manifest.permission.BLUETOOTH_SCAN); add(Manifest.permission.BLUETOOTH_CONNECT)
        } else add(Manifest.permission.ACCESS_FINE_LOCATION)
        if (Build.VERSION.SDK_INT >= 37) add("android.permission.ACCESS_LOCAL_NETWORK")
    }.filter { app.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
    fun requestPairingPermissions(activity: Activity, requestCode: Int = 7202) {
        val permissions = requiredPermissions()
        if (permissions.isNotEmpty()) activity.requestPermissions(permissions.toTypedArray(), requestCode)
    }

    fun startScan(activity: Activity, discovered: (List<SyncDiscoveredDevice>) -> Unit) {
        requestPairingPermissions(activity)
        // Closes any previous discovery and page and bumps the generation, so the value read next
        // belongs to this scan.
        stopScan()
        val generation = scanGeneration.get()
        sync.foreground = true
        sync.pairingActive = true
        sync.clipboardFocus = activity.hasWindowFocus()
        work.execute {
            // Consent requests are stored in answers and emitted as "consent". An approval proof
            // is kept for submitQrResult. Digit checks go through confirm.
            val opened = sync.openMobilePairPage(
                { peerName, future ->
                    val requestId = UUID.randomUUID().toString()
                    answers[requestId] = future
                    emit(SyncPairingEvent(requestId, "consent", peerName))
                },
                { proof -> mobileApproval = proof; emit(SyncPairingEvent("qr", "scanQr", "Approved device")) },
                ::confirm,
            )
            main.post {
                // A newer scan or stopScan() has superseded this one.
                if (generation != scanGeneration.get()) { opened?.close(); return@post }
                page = opened
                discovery = SyncDiscovery(app) { peers -> main.post { discovered(peers) } }
            }
        }
    }
    fun stopScan() {
        scanGeneration.incrementAndGet()
        discovery?.close(); discovery = null
        page?.close(); page = null
        sync.pairingActive = false
        // Every outstanding prompt is declined before the map is cleared, so no waiting future is
        // left pending.
        answers.values.forEach { it.complete(false) }; answers.clear()
        mobileApproval = null; confirmationCodes.clear()
    }
    fun observePairing(callback: (SyncPairingEvent) -> Unit): AutoCloseable {
        pairingObservers += callback
        return AutoCloseable { pairingObservers -= callback }
    }
    fun connect(device: SyncDiscoveredDevice, done: (Boolean) -> Unit) {
        // A blank address or a port outside 1..65535 fails without contacting the engine, and done
        // still arrives on the main thread.
        if (device.address.isBlank() || device.port !in 1..65535) { main.post { done(false) }; return }
        connectAddress("${device.address}:${device.port}") { ok ->
            if (ok) sync.v2Peer?.toString()?.let { names.edit().putString(it, device.name).putString("type/$it", device.type).apply() }
            done(ok)
        }
    }
    fun agree(requestId: String) = answers.remove(requestId)?.complete(true) == true
    fun reject(requestId: String) = answers.remove(requestId)?.complete(false) == true
    fun confirmSixDigits(requestId: String, digits: String, accepted: Boolean): Boolean {
        // Removed up front, so each code can be tried only once.
        val expected = confirmationCodes.remove(requestId)
        return answers.remove(requestId)?.complete(
            accepted && digits.matches(Regex("[0-9]{6}")) && digits == expected
        ) == true
    }
    private fun confirm(peerName: String, code: String, answer: CompletableFuture<Boolean>) {
        val requestId = UUID.randomUUID().toString(); answers[requestId] = answer
        confirmationCodes[requestId] = code
        emit(SyncPairingEvent(requestId, "confirmDigits", peerName, code))
    }
    fun qrContent(done: (String?) -> Unit) {
        // page is read on the calling thread before the handoff. A missing page or a thrown
        // exception both yield null.
        val currentPage = page
        work.execute { val content = runCatching { currentPage?.invitationCode() }.getOrNull(); main.post { done(content) } }
    }
    fun invitationCode(done: (String?) -> Unit) = qrContent(done)
    fun submitQrResult(content: String, done: (Boolean) -> Unit) {
        // Passes along the approval proof saved during the scan, if any.
        sync.join(content, ::confirm, done, mobileApproval)
    }
    // A typed invitation carries no scanner approval.
    fun submitInvitationCode(content: String, done: (Boolean) -> Unit) {
        sync.join(content, ::confirm, done)
    }
    fun connectAddress(address: String, done: (Boolean) -> Unit) =
        sync.joinAddress(address, ::confirm, done)
    fun setForeground(active: Boolean, hasWindowFocus: Boolean = active) {
        sync.foreground = active; sync.clipboardFocus = hasWindowFocus
        // Leaving the foreground ends any running scan.
        if (!active) stopScan()
    }
    fun removeDevice(id: String, done: (Boolean) -> Unit) = sync.removeDevice(id, done)
    fun conflicts(done: (List<SyncConflict>) -> Unit) = work.execute {
        // Any failure delivers an empty list instead of an error.
        val result = runCatching { sync.userData.conflicts().map { SyncConflict(it.id.toString(), it.op.toString(), it.rev, it.value) } }.getOrElse { emptyList() }
        main.post { done(result) }
    }
    fun chooseConflict(recordId: String, operationId: String, done: (Boolean) -> Unit) = work.execute {
        // A malformed UUID or a failed resolve gives false.
        val result = runCatching { sync.userData.resolvePhrase(UUID.fromString(recordId), UUID.fromString(operationId)) }.getOrDefault(false)
        main.post { done(result) }
    }
    /**
     * Observers run on the main thread. The copy-on-write list lets a callback close its own
     * registration during iteration.
     */
    private fun emit(event: SyncPairingEvent) = main.post { pairingObservers.forEach { it(event) } }

    companion object {
        @Volatile private var instance: SyncFacade? = null
        /**
         * Double-checked locking on a volatile field. Only the first caller's context is used,
         * reduced to the application context.
         */
        fun get(context: Context) = instance ?: synchronized(this) { instance ?: SyncFacade(context).also { instance = it } }
    }
}
