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
import java.io.File
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The process-wide sync hub: it owns the store, the identities and the links, captures copies
 * from the system clipboard while the keyboard is active, applies received clips, and tells the
 * pages about changes on the main thread. The namespace keeps two instances apart in one process.
 */
internal class ClipboardSync internal constructor(context: Context, private val namespace: String = "ccsp") {
    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val work = Executors.newSingleThreadExecutor()
    private val clipboard = app.getSystemService(ClipboardManager::class.java)
    private val listeners = CopyOnWriteArrayList<() -> Unit>()
    val settings: SharedPreferences = app.getSharedPreferences("$namespace-sync", Context.MODE_PRIVATE)
    private val store = CcspStore(File(app.noBackupFilesDir, "$namespace-state.json"))
    @Volatile private var identity: CcspIdentity? = null
    @Volatile private var lan: CcspLan? = null
    @Volatile private var ime = false
    @Volatile private var privateField = false
    @Volatile private var lastLocalCopy = 0L
    @Volatile private var applying: String? = null
    private var listening = false

    val privateEditor: Boolean get() = privateField
    @Volatile var failed = false
        private set
    val available: Boolean get() = lan != null
    val enabled: Boolean get() = Build.VERSION.SDK_INT >= 29 && ClipboardSyncConsent.enabled(settings.all)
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
    val pendingCount: Int get() = store.state.pending.size + store.state.v2Pending.orEmpty().size
    val deliveryStatuses: List<CcspDeliveryStatus> get() = store.state.outcomes.orEmpty()
    val fingerprint: String? get() = identity?.pin
    val pairingPrompt: Pair<String, String>? get() = lan?.pairingPrompt

    private val settingsListener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> refresh() }
    private val clipListener = ClipboardManager.OnPrimaryClipChangedListener { captured() }

    init {
        settings.registerOnSharedPreferenceChangeListener(settingsListener)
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
        val run = enabled && (ime || foreground || pairingActive)
        main.post {
            val listen = run && ime
            if (listen != listening) {
                listening = listen
                if (listen) clipboard.addPrimaryClipChangedListener(clipListener) else clipboard.removePrimaryClipChangedListener(clipListener)
            }
        }
        work.execute {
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
            notifyChanged()
        }
    }

    fun sendCurrentClipboardAllowed(): Boolean = enabled && !failed

    fun notifyChanged() {
        main.post {
            observer?.invoke()
            listeners.forEach { it() }
        }
    }

    fun observe(listener: () -> Unit): AutoCloseable {
        listeners += listener
        return AutoCloseable { listeners -= listener }
    }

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
        if (text == applying) { applying = null; return }
        lastLocalCopy = SystemClock.elapsedRealtime()
        if (!privateEditor && !sensitive) queue(text)
    }

    private fun queue(text: String): Boolean {
        if (!enabled || !CcspWire.validText(text)) return false
        val state = store.update { state ->
            if (state.peers.isEmpty()) return@update state
            val sequence = state.sequence + 1
            state.copy(sequence = sequence, pending = state.pending +
                CcspDelivery(CcspEvent(UUID.randomUUID().toString(), System.currentTimeMillis(), text, sequence), state.peers.map { it.pin }))
        }
        lan?.wake()
        notifyChanged()
        return state.peers.isNotEmpty()
    }

    fun sendCurrentClipboard(done: (Boolean) -> Unit) {
        val clip = clipText()
        val sent = clip != null && !clip.second && !privateEditor && queue(clip.first)
        main.post { done(sent) }
    }

    fun received(peer: String, event: CcspEvent) {
        if (!CcspWire.shouldApply(SystemClock.elapsedRealtime() - lastLocalCopy, false) || privateEditor) {
            notifyChanged()
            return
        }
        main.post {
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
            val invite = runCatching { lan?.invite() }.getOrNull()
            main.post { done(invite) }
        }
    }

    fun cancelInvite(invite: CcspInvite) {
        lan?.cancelInvite(invite)
    }

    /** Forgets a paired device: its deliveries stop and its clips are refused. */
    fun revoke(pin: String, done: (Boolean) -> Unit) {
        val ok = runCatching {
            store.update { state ->
                state.copy(peers = state.peers.filter { it.pin != pin },
                    pending = state.pending.mapNotNull { d -> d.copy(targets = d.targets - pin).takeIf { it.targets.isNotEmpty() } })
            }
        }.isSuccess
        notifyChanged()
        main.post { done(ok) }
    }

    companion object {
        /** The content provider's authority, as in the manifest. */
        const val AUTHORITY = "com.alvarex.ime.ccsp"
        private const val LABEL = "CCSP"
        @Volatile private var instance: ClipboardSync? = null
        fun get(context: Context): ClipboardSync =
            instance ?: synchronized(this) { instance ?: ClipboardSync(context).also { instance = it } }
    }
}
