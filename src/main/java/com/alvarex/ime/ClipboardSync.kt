/*
 * Runs clipboard sync for the whole process. Settings, keyboard state and page visibility decide
 * through refresh whether the v1 LAN link and the V2 listener run; starting and stopping happen on
 * the work thread, V2 delivery and pairing on v2Work, and clipboard access and callbacks on the
 * main thread. Copies seen while the keyboard is up are queued in the store for v1 peers and V2
 * members, then drained by the links; received clips are put on the clipboard and marked in
 * history. The applying field keeps clips written here from being captured again as local copies.
 */
package com.alvarex.ime

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.net.Uri
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The process-wide sync hub: it owns the store, the identities and the links, captures copies
 * from the system clipboard while the keyboard is active, applies received clips, and tells the
 * pages about changes on the main thread. The namespace keeps two instances apart in one process.
 */
internal class ClipboardSync internal constructor(context: Context, private val namespace: String = "ccsp") {
    /**
     * The application context, so the singleton holds no activity.
     */
    private val app = context.applicationContext
    /**
     * Clipboard calls, listeners and done callbacks all go through this handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Single thread, so link starts and stops apply in the order refresh was called.
     */
    private val work = Executors.newSingleThreadExecutor()
    // V2 pairing and delivery run here, so a slow peer never holds up starting or stopping.
    private val v2Work = Executors.newSingleThreadScheduledExecutor()
    /**
     * Nullable by API but used directly below.
     */
    private val clipboard = app.getSystemService(ClipboardManager::class.java)
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    /**
     * Holds the consent and the per-domain switches; any change calls refresh and wakeV2.
     */
    val settings: SharedPreferences = app.getSharedPreferences("$namespace-sync", Context.MODE_PRIVATE)
    /**
     * No-backup storage, so sync state and keys are not restored onto another device.
     */
    private val store = CcspStore(File(app.noBackupFilesDir, "$namespace-state.json"))
    @Volatile private var identity: CcspIdentity? = null
    @Volatile private var lan: CcspLan? = null
    @Volatile private var listener: CcspV2Listener? = null
    @Volatile private var running = false
    @Volatile private var ime = false
    @Volatile private var privateField = false
    // No copy yet: received clips apply at once.
    @Volatile private var lastLocalCopy = Long.MIN_VALUE / 2
    /**
     * Text this object put on the clipboard; the next matching change notification is skipped once
     * and clears it.
     */
    @Volatile private var applying: String? = null
    /**
     * Touched only inside main.post, so it needs no volatile.
     */
    private var listening = false
    /**
     * Key "device/domain" to the digest of the snapshot last delivered; kept only in memory, so
     * after a restart every snapshot is sent again.
     */
    private val pushed = ConcurrentHashMap<String, Int>()
    /**
     * Used only on v2Work, so at most one delayed drain is pending.
     */
    private var retry: ScheduledFuture<*>? = null

    val privateEditor: Boolean get() = privateField
    @Volatile var failed = false
        private set
    val available: Boolean get() = lan != null
    /**
     * Needs API 29 or later in addition to the stored consent.
     */
    val enabled: Boolean get() = Build.VERSION.SDK_INT >= 29 && ClipboardSyncConsent.enabled(settings.all)
    /**
     * Compares the package of the system's default input method with this app's package.
     */
    val isDefaultKeyboard: Boolean get() = Settings.Secure.getString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
        ?.let(ComponentName::unflattenFromString)?.packageName == app.packageName
    var foreground = false
        set(value) { field = value; refresh() }
    var clipboardFocus = false
    var pairingActive = false
        set(value) { field = value; refresh() }
    var observer: (() -> Unit)? = null

    val history: List<CcspHistory> get() = store.state.history
    val peers: List<CcspPeer> get() = store.state.peers
    /**
     * Counts v1 deliveries and V2 events together.
     */
    val pendingCount: Int get() = store.state.pending.size + store.state.v2Pending.orEmpty().size
    val deliveryStatuses: List<CcspDeliveryStatus> get() = store.state.outcomes.orEmpty()
    val fingerprint: String? get() = identity?.pin
    val pairingPrompt: Pair<String, String>? get() = lan?.pairingPrompt

    val v2Identity: CcspV2Identity by lazy { CcspV2Identity(app, namespace) }
    internal val v2State: CcspState get() = store.state
    val userData: CcspV2UserData by lazy { CcspV2UserData(File(app.filesDir, "UserData"), v2Identity.deviceId) }
    /** The other device of the V2 link: its inviter, or on the inviting side the first other member. */
    val v2Peer: UUID? get() {
        val link = store.state.v2Link ?: return null
        val others = link.roster.members.map { it.deviceId }.filter { it != v2Identity.deviceId }
        return link.peer.takeIf { it in others } ?: others.firstOrNull()
    }

    /**
     * A field holds the listener because SharedPreferences keeps registered listeners only weakly.
     */
    private val settingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> refresh(); wakeV2() }
    /**
     * Registered only while listening is true, that is while the keyboard is active.
     */
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener { captured() }

    init {
        settings.registerOnSharedPreferenceChangeListener(settingsListener)
        // Members exchange their user data on the 30 s interval their Hellos announce.
        v2Work.scheduleWithFixedDelay({ runCatching(::drainV2) }, 30, 30, TimeUnit.SECONDS)
    }

    fun setIme(active: Boolean) {
        ime = active
        refresh()
    }

    fun setPrivateEditor(active: Boolean) {
        privateField = active
    }

    /** Starts the links while sync is on and a keyboard or sync page needs them; stops them otherwise. */
    private fun refresh() {
        // Computed on the caller's thread; clipboard capture also needs the keyboard, the links
        // only need one of the three reasons.
        val run = enabled && (ime || foreground || pairingActive)
        main.post {
            val listen = run && ime
            if (listen != listening) {
                listening = listen
                if (listen) clipboard.addPrimaryClipChangedListener(clipListener) else clipboard.removePrimaryClipChangedListener(clipListener)
            }
        }
        work.execute {
            val was = running
            running = run
            // The identity is created once and reused on later starts; failed records whether
            // creating it or the LAN link threw, and a later successful start resets it.
            if (run && lan == null) {
                failed = runCatching {
                    val id = identity ?: CcspIdentity("$namespace-lan", app.noBackupFilesDir).also { identity = it }
                    lan = CcspLan(app, store, id, ::sendCurrentClipboardAllowed, { enabled }, { settings.getBoolean("history", true) },
                        ::received, ::notifyChanged)
                }.isFailure
            } else if (!run) {
                lan?.close()
                lan = null
            }
            // V2 restarts only when running flips, not on every refresh.
            if (run != was) restartV2()
            notifyChanged()
        }
    }

    /** (Re)starts the V2 listener on the stored link, whose roster it trusts. */
    private fun restartV2() {
        v2Work.execute {
            // The old listener closes before a new one starts; without a link or while stopped
            // none is created, and a construction failure also leaves none.
            listener?.close()
            val link = store.state.v2Link
            listener = if (running && link != null) runCatching {
                CcspV2Listener(app, v2Identity, link, store, { enabled }, { settings.getBoolean("history", true) }, ::received,
                    ::wakeV2, { restartV2(); notifyChanged() }, ::receivedRich, ::domainEnabled, ::receivedDomain)
            }.getOrNull() else null
            // Pending events are offered right after the listener changes.
            runCatching(::drainV2)
        }
    }

    private fun wakeV2() {
        // A submission the executor rejects is ignored.
        runCatching { v2Work.execute { runCatching(::drainV2) } }
    }

    // Offers each pending V2 event to its recipient; unreachable ones are tried again later.
    private fun drainV2() {
        // Returns without scheduling a retry when there is no link, sync is stopped or sending is
        // not allowed; the next wake or the 30 s timer tries again.
        val link = store.state.v2Link ?: return
        if (!running || !sendCurrentClipboardAllowed()) return
        val client = CcspV2PairClient(v2Identity, link.encryptionSpki)
        var again = false
        // Iterates the state as read here; events queued meanwhile wait for the next drain.
        store.state.v2Pending.orEmpty().forEach { event ->
            val member = link.roster.members.firstOrNull { it.deviceId == event.recipientId } ?: return@forEach
            val endpoint = endpoint(link, member.deviceId) ?: run { again = true; return@forEach }
            if (runCatching { client.deliver(event, member, endpoint) }.isFailure) { again = true; return@forEach }
            val now = System.currentTimeMillis()
            // Only the delivered recipient's copy of the event is removed; outcomes are capped at
            // 20 as in the store.
            store.update { state ->
                state.copy(v2Pending = state.v2Pending?.filterNot { it.eventId == event.eventId && it.recipientId == event.recipientId },
                    v2Contacts = state.v2Contacts.orEmpty() + (member.deviceId.toString() to now),
                    outcomes = (listOf(CcspDeliveryStatus(event.eventId.toString(), member.deviceId.toString(), now,
                        CcspDeliveryOutcome.RECEIVED)) + state.outcomes.orEmpty()).take(20))
            }
            notifyChanged()
        }
        if (!pushDomains(link, client)) again = true
        // Any earlier retry is cancelled, and a single new one runs 5 s later when some delivery
        // or domain push failed.
        retry?.cancel(false)
        if (again) retry = v2Work.schedule({ runCatching(::drainV2) }, 5, TimeUnit.SECONDS)
    }

    // Sends the snapshot of each switched-on domain (user words, phrases) to every member that has
    // not had this same snapshot yet; false if a member could not be reached.
    private fun pushDomains(link: CcspV2Link, client: CcspV2PairClient): Boolean {
        val self = v2Identity.deviceId
        var reached = true
        // Each domain id from WORDS to PHRASES inclusive that its setting switches on.
        for (domain in CcspV2UserData.WORDS..CcspV2UserData.PHRASES) {
            if (!domainEnabled(domain)) continue
            // A snapshot that throws skips the domain without counting as unreachable.
            val chunks = runCatching { userData.snapshot(domain) }.getOrNull() ?: continue
            // A digest of the chunks' content hashes; an unchanged snapshot gives the same digest
            // and is not sent again to a member that has it.
            val digest = chunks.map { it.contentHashCode() }.hashCode()
            link.roster.members.filter { it.deviceId != self && it.deviceId !in link.roster.revoked && it.permissions and CcspV2SignedEvent.RECEIVE != 0 }
                .filter { pushed["${it.deviceId}/$domain"] != digest }.forEach { member ->
                    val endpoint = endpoint(link, member.deviceId)
                    val now = System.currentTimeMillis()
                    // all stops at the first chunk that fails; each chunk takes a fresh sequence
                    // from the store, persisted before sending. A missing endpoint counts as a
                    // failure.
                    val sent = endpoint != null && chunks.all { chunk ->
                        val sequence = store.update { it.copy(sequence = it.sequence + 1) }.sequence
                        runCatching {
                            client.deliverDomain(CcspV2DomainEvent(UUID.randomUUID(), link.roster.groupId, self, member.deviceId,
                                link.roster.epoch, sequence, now, now + CcspRecipient.IMMEDIATE.ttlMillis, domain, chunk), member, endpoint)
                        }.getOrDefault(false)
                    }
                    // The digest is recorded only when every chunk arrived, so a partial push is
                    // repeated in full.
                    if (sent) pushed["${member.deviceId}/$domain"] = digest else reached = false
                }
        }
        return reached
    }

    /**
     * Prefers the address the listener learned for the member; the stored link address serves only
     * the link's own peer and only with a port in 1..65535.
     */
    private fun endpoint(link: CcspV2Link, member: UUID): InetSocketAddress? = listener?.endpointFor(member)
        ?: InetSocketAddress(link.address, link.port).takeIf { member == link.peer && link.port in 1..65535 }

    fun sendCurrentClipboardAllowed(): Boolean = enabled && !failed

    /**
     * Always posted, so observers run on the main thread whichever thread called.
     */
    fun notifyChanged() {
        main.post {
            observer?.invoke()
            listeners.forEach { it() }
        }
    }

    /**
     * Closing the returned handle removes exactly this listener.
     */
    fun observe(listener: () -> Unit): AutoCloseable {
        listeners += listener
        return AutoCloseable { listeners -= listener }
    }

    /**
     * Only the first item counts, coerced to text; the sensitive flag exists only from API 33, so
     * older clips are never treated as sensitive.
     */
    private fun clipText(): Pair<String, Boolean>? {
        val clip = clipboard.primaryClip ?: return null
        val text = clip.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(app)?.toString() ?: return null
        val sensitive = Build.VERSION.SDK_INT >= 33 &&
            clip.description.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true
        return text to sensitive
    }

    // A copy in another app while the keyboard is up; clips this object wrote itself are skipped.
    private fun captured() {
        val (text, sensitive) = clipText() ?: return
        // A clip written here comes back as a change notification; it is skipped without counting
        // as a local copy.
        if (text == applying) { applying = null; return }
        // Recorded even for private or sensitive copies, so incoming clips are held back after any
        // real copy.
        lastLocalCopy = SystemClock.elapsedRealtime()
        if (!privateEditor && !sensitive) queue(text)
    }

    // Queues a copy for every v1 peer and every V2 member allowed to receive it.
    private fun queue(text: String): Boolean {
        // Nothing is queued while sync is off or when CcspWire rejects the text.
        if (!enabled || !CcspWire.validText(text)) return false
        val self = v2Identity.deviceId
        var queued = false
        store.update { state ->
            val roster = state.v2Link?.roster
            // V2 members are targets only if this device may send and the member is not itself,
            // not revoked and may receive; otherwise the list is empty.
            val members = roster?.members.orEmpty().filter {
                it.deviceId != self && it.deviceId !in roster!!.revoked && it.permissions and CcspV2SignedEvent.RECEIVE != 0
            }.takeIf { roster!!.members.any { it.deviceId == self && it.permissions and CcspV2SignedEvent.SEND != 0 } }.orEmpty()
            // With no v1 peers and no V2 targets the state is returned unchanged and queued stays
            // false.
            if (state.peers.isEmpty() && members.isEmpty()) return@update state
            queued = true
            // One sequence number and one UUID are shared by the v1 delivery and every V2 event of
            // this copy.
            val sequence = state.sequence + 1
            val now = System.currentTimeMillis()
            val id = UUID.randomUUID()
            state.copy(sequence = sequence,
                pending = if (state.peers.isEmpty()) state.pending else state.pending +
                    CcspDelivery(CcspEvent(id.toString(), now, text, sequence), state.peers.map { it.pin }),
                v2Pending = if (members.isEmpty()) state.v2Pending else state.v2Pending.orEmpty() + members.map {
                    // Each V2 event expires after its recipient's own TTL.
                    CcspV2Event(id, roster!!.groupId, self, it.deviceId, roster.epoch, sequence, now, now + it.recipient.ttlMillis, text)
                })
        }
        // Both links are woken even when nothing was queued.
        lan?.wake()
        wakeV2()
        notifyChanged()
        return queued
    }

    fun sendCurrentClipboard(done: (Boolean) -> Unit) {
        val clip = clipText()
        // A sensitive clip, a private editor or a failed queue all report false.
        val sent = clip != null && !clip.second && !privateEditor && queue(clip.first)
        main.post { done(sent) }
    }

    fun received(peer: String, event: CcspEvent) {
        // Whether to apply is left to CcspWire.shouldApply on the time since the last local copy;
        // when it refuses, or in a private editor, the clip is not placed but the pages still
        // refresh.
        if (!CcspWire.shouldApply(SystemClock.elapsedRealtime() - lastLocalCopy, false) || privateEditor) {
            notifyChanged()
            return
        }
        main.post {
            // Set before setPrimaryClip so the resulting change notification is skipped.
            applying = event.text
            clipboard.setPrimaryClip(ClipData.newPlainText(LABEL, event.text))
            store.update { state ->
                state.copy(history = state.history.map { if (it.event.id == event.id && it.origin == peer) it.copy(usage = "applied") else it })
            }
            notifyChanged()
        }
    }

    fun markTaken(item: CcspHistory) {
        store.update { state ->
            state.copy(history = state.history.map { if (it.event.id == item.event.id && it.origin == item.origin) it.copy(usage = "used") else it })
        }
        notifyChanged()
    }

    /**
     * Sets applying as well, so putting history back on the clipboard does not queue it again as a
     * new copy.
     */
    fun copy(entry: CcspHistory, done: (Boolean) -> Unit) {
        main.post {
            val ok = runCatching {
                applying = entry.event.text
                clipboard.setPrimaryClip(ClipData.newPlainText(LABEL, entry.event.text))
            }.isSuccess
            done(ok)
        }
    }

    fun clearHistory(done: (Boolean) -> Unit) {
        // A failed write leaves the history as it was and reports false.
        val ok = runCatching { store.update { it.copy(history = emptyList()) } }.isSuccess
        notifyChanged()
        main.post { done(ok) }
    }

    fun lastContact(pin: String): Long? = lan?.lastContact(pin)

    fun confirmPair(accepted: Boolean) {
        lan?.confirmPair(accepted)
    }

    fun createInvite(done: (CcspInvite?) -> Unit) {
        work.execute {
            // Null when the LAN link is not running or creating the invite throws.
            val invite = runCatching { lan?.invite() }.getOrNull()
            main.post { done(invite) }
        }
    }

    fun cancelInvite(invite: CcspInvite) {
        lan?.cancelInvite(invite)
    }

    /** Forgets a paired device: its deliveries stop and its clips are refused. */
    fun revoke(pin: String, done: (Boolean) -> Unit) {
        // Removes the pin from peers and from every delivery's targets, dropping deliveries left
        // without targets; accept then rejects the pin as unknown.
        val ok = runCatching {
            store.update { state ->
                state.copy(peers = state.peers.filter { it.pin != pin },
                    pending = state.pending.mapNotNull { d -> d.copy(targets = d.targets - pin).takeIf { it.targets.isNotEmpty() } })
            }
        }.isSuccess
        notifyChanged()
        main.post { done(ok) }
    }

    /**
     * Both domains are off unless their setting is on; any other id is off.
     */
    fun domainEnabled(domain: Int): Boolean = when (domain) {
        CcspV2UserData.WORDS -> settings.getBoolean("sync_user_words", false)
        CcspV2UserData.PHRASES -> settings.getBoolean("sync_phrases", false)
        else -> false
    }

    private fun receivedDomain(event: CcspV2DomainEvent) {
        userData.apply(event.domain, event.senderId, event.payload)
        notifyChanged()
    }

    /** Saves the inline forms of a rich offer under the cache and puts them on the clipboard. */
    fun receivedRich(event: CcspV2SignedEvent) {
        // The event id names the cache folder, so forms of different offers do not collide.
        val id = event.event.eventId.toString()
        // HTML wins: it goes on the clipboard with the offer's payload as the plain-text form.
        val html = event.representations.firstOrNull { it.mime == "text/html" && it.inline.isNotEmpty() }
        val file = event.representations.firstOrNull { it.inline.isNotEmpty() && it.mime != "text/html" && it.mime != CcspRichClip.TEXT }
        val clip = when {
            html != null -> ClipData.newHtmlText(LABEL, event.event.payload, String(html.inline, Charsets.UTF_8))
            file != null -> {
                // The name comes from the first non-directory entry of the tree, else from the
                // MIME subtype: "image/png" becomes clip.png.
                val name = file.tree.firstOrNull { !it.directory }?.path ?: "clip." + file.mime.substringAfter('/')
                // Written on the calling thread before the clip is posted, so the file exists when
                // the URI is read.
                File(File(app.cacheDir, id), name).apply { parentFile?.mkdirs() }.writeBytes(file.inline)
                ClipData.newUri(app.contentResolver, LABEL, Uri.parse("content://$AUTHORITY/$id/$name"))
            }
            else -> return
        }
        main.post {
            // The coerced text is what the clip listener will see, so this exact value is skipped.
            applying = clip.getItemAt(0).coerceToText(app).toString()
            clipboard.setPrimaryClip(clip)
            notifyChanged()
        }
    }

    fun isOnline(peer: UUID): Boolean = listener?.isOnline(peer) == true

    fun lastSynced(id: String): Long? = store.state.v2Contacts?.get(id)

    /**
     * Opens the pairing page that nearby computers and phones find; with confirm, this device
     * also answers invitation requests and admits joiners into its group.
     */
    fun openMobilePairPage(
        consent: (String, CompletableFuture<Boolean>) -> Unit,
        approved: (CcspV2MobileApproval) -> Unit,
        confirm: ((String, String, CompletableFuture<Boolean>) -> Unit)? = null,
    ): CcspV2MobilePairPage? {
        // Null while sync is off or when creating the page throws.
        if (!enabled) return null
        // The trailing Unit makes the lambda return Unit instead of the Boolean from post.
        val ask = { name: String, answer: CompletableFuture<Boolean> -> main.post { consent(name, answer) }; Unit }
        // A host that admits joiners exists only when confirm is given; admitting one restarts V2
        // on the new roster.
        val host = confirm?.let { check ->
            CcspV2PairHost(v2Identity, store, ask, { name, code, answer -> main.post { check(name, code, answer) } }) {
                restartV2(); notifyChanged()
            }
        }
        return runCatching {
            CcspV2MobilePairPage(app, v2Identity, ask, { approval -> main.post { approved(approval) } }, host = host)
        }.getOrNull()
    }

    /** Joins with a v1 invite or a V2 invitation (CCSP-LAN/2/…), scanned or pasted. */
    fun join(
        raw: String,
        confirm: (String, String, CompletableFuture<Boolean>) -> Unit,
        done: (Boolean) -> Unit,
        approval: CcspV2MobileApproval? = null,
    ) {
        val text = raw.trim()
        // V2 invitations are parsed and joined on v2Work, checked against the current time.
        if (text.startsWith(CcspV2Invitation.PREFIX)) {
            v2Work.execute {
                val ok = runCatching {
                    val invitation = CcspV2Invitation.parse(text, System.currentTimeMillis())
                    joinV2(invitation, invitation.endpoints, confirm, approval)
                }.isSuccess
                main.post { done(ok) }
            }
            return
        }
        val invite = CcspInvite.parse(text)
        val lan = lan
        // A v1 invite needs a running LAN link; otherwise done(false) is posted.
        if (invite == null || lan == null) {
            main.post { done(false) }
            return
        }
        // Each confirmation gets a future that the page completes on the main thread.
        lan.join(invite, { name, code -> CompletableFuture<Boolean>().also { main.post { confirm(name, code, it) } } }) { ok ->
            main.post { done(ok) }
        }
    }

    /** Asks the device at host:port for an invitation, then joins its group. */
    fun joinAddress(address: String, confirm: (String, String, CompletableFuture<Boolean>) -> Unit, done: (Boolean) -> Unit) {
        v2Work.execute {
            val ok = runCatching {
                // Splits at the last colon and removes brackets: "[fe80::1]:4000" gives host
                // fe80::1 and port 4000; a non-numeric port throws and reports false.
                val host = address.trim().substringBeforeLast(':').removePrefix("[").removeSuffix("]")
                val port = address.trim().substringAfterLast(':').toInt()
                // Only digits, dots, colons and hex letters pass, so only numeric addresses get
                // through to getByName.
                require(host.isNotEmpty() && host.all { it.isDigit() || it == '.' || it == ':' || it in 'a'..'f' || it in 'A'..'F' })
                val endpoint = InetSocketAddress(InetAddress.getByName(host), port)
                // The same key pair asks for the invitation and then joins with it.
                val keys = encryptionKeys()
                val invitation = CcspV2PairClient(v2Identity, keys.public.encoded).solicit(endpoint, Build.MODEL.ifBlank { "Android" })
                joinV2(invitation, listOf(endpoint), confirm, null, keys)
            }.isSuccess
            main.post { done(ok) }
        }
    }

    private fun encryptionKeys() = KeyPairGenerator.getInstance("EC").run {
        initialize(ECGenParameterSpec("secp256r1")); generateKeyPair()
    }

    // Runs on v2Work. A scanned approval stands for the code check; otherwise the person compares it.
    private fun joinV2(
        invitation: CcspV2Invitation,
        endpoints: List<InetSocketAddress>,
        confirm: (String, String, CompletableFuture<Boolean>) -> Unit,
        approval: CcspV2MobileApproval?,
        keys: java.security.KeyPair = encryptionKeys(),
    ) {
        // A null approval passes this test; a given approval must allow this invitation.
        check(enabled && approval?.allows(invitation) != false)
        // Thrown when the endpoint list is empty.
        var failure: Throwable = IOException("No endpoint")
        // Endpoints are tried in order; the first successful join wins and the last failure is
        // rethrown.
        for (endpoint in endpoints) {
            val name = endpoint.address.hostAddress ?: "设备"
            val chain = try {
                // With an approval the code check passes at once; otherwise this blocks v2Work for
                // up to 120 s while the person compares the code, and a timeout moves on to the
                // next endpoint.
                CcspV2PairClient(v2Identity, keys.public.encoded).join(invitation, endpoint) { code ->
                    approval != null || CompletableFuture<Boolean>().also { main.post { confirm(name, code, it) } }
                        .get(120, TimeUnit.SECONDS)
                }
            } catch (e: Exception) {
                failure = e
                continue
            }
            // The new link takes the roster of the last chain entry; pending V2 events of any
            // earlier link are dropped.
            store.update { state ->
                state.copy(v2Link = CcspV2Link(chain.last().roster, invitation.administrator, name, endpoint.port,
                    keys.public.encoded, keys.private.encoded, name, chain), v2Pending = null)
            }
            restartV2()
            notifyChanged()
            return
        }
        throw failure
    }

    /** Un-pairs the V2 peer shown on the clipboard page. */
    fun revokeV2(done: (Boolean) -> Unit) {
        val peer = v2Peer
        // Without a V2 peer done(false) is posted.
        if (peer == null) main.post { done(false) } else removeDevice(peer.toString(), done)
    }

    /**
     * Removes a V2 member (a roster one epoch on, signed here, sent to every previous member, the
     * removed one included) or a v1 peer by its pin.
     */
    fun removeDevice(id: String, done: (Boolean) -> Unit) {
        val device = runCatching { UUID.fromString(id) }.getOrNull()
        // An id that is not a UUID, or not a member of the current roster, is treated as a v1 pin.
        if (device == null || store.state.v2Link?.roster?.members?.none { it.deviceId == device } != false) {
            revoke(id, done)
            return
        }
        v2Work.execute {
            val ok = runCatching {
                // The roster before removal, so the removed member also receives the new one.
                val before = checkNotNull(store.state.v2Link)
                var signed: CcspV2SignedRoster? = null
                store.update { state ->
                    val link = checkNotNull(state.v2Link)
                    val members = link.roster.members.filter { it.deviceId != device }
                    // The next epoch chains to the previous roster's digest, drops the device from
                    // members and administrators and lists it as revoked.
                    val roster = link.roster.copy(epoch = link.roster.epoch + 1, previousDigest = link.roster.digest(),
                        members = members, administrators = link.roster.administrators - device, revoked = link.roster.revoked + device)
                    val next = CcspV2SignedRoster(roster, v2Identity.deviceId, byteArrayOf())
                        .let { it.copy(signature = v2Identity.sign(it.signingBytes())) }
                    // A roster that does not verify after the current one throws inside update,
                    // which leaves the state unchanged.
                    check(next.verifiesAfter(link.roster))
                    signed = next
                    state.copy(v2Link = link.copy(roster = roster, chain = link.chain.orEmpty() + next),
                        v2Pending = state.v2Pending?.filter { it.recipientId != device }?.map { it.copy(rosterEpoch = roster.epoch) })
                }
                val client = CcspV2PairClient(v2Identity, before.encryptionSpki)
                // Delivery failures are ignored; members without an endpoint do not get the roster
                // here.
                before.roster.members.filter { it.deviceId != v2Identity.deviceId }.forEach { member ->
                    endpoint(before, member.deviceId)?.let { runCatching { client.deliverRoster(checkNotNull(signed), member, it) } }
                }
            }.isSuccess
            // Runs whether or not removal succeeded, so the listener always trusts the stored
            // roster.
            restartV2()
            notifyChanged()
            main.post { done(ok) }
        }
    }

    companion object {
        /** The content provider's authority, as in the manifest. */
        const val AUTHORITY = "com.alvarex.ime.ccsp"
        private const val LABEL = "CCSP"
        @Volatile private var instance: ClipboardSync? = null
        /**
         * Double-checked creation with the default namespace; later calls ignore the context they
         * pass.
         */
        fun get(context: Context): ClipboardSync =
            instance ?: synchronized(this) { instance ?: ClipboardSync(context).also { instance = it } }
    }
}
