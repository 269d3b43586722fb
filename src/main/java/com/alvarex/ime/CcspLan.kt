/*
 * Syncs events with paired devices on the local network and pairs new devices by invitation. A TLS
 * 1.3 server that requires client certificates takes inbound connections, while NSD advertises
 * this instance and discovers others, resolving them one at a time into endpoints keyed by peer
 * pin. Discovery, resolve, retry and send bookkeeping change only inside tasks on the single
 * scheduler thread. The exchanges pool serves inbound connections and outgoing pairing, and the
 * senders pool pushes pending deliveries. Pairing runs from invite() on one device to join() on
 * the other, through handlePair and a code both users confirm; close() ends all of it.
 */
package com.alvarex.ime

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.Network
import android.net.NetworkCapabilities
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.SystemClock
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.random.Random

/**
 * The callbacks are read on each use. sendEnabled gates drain and send, receiveEnabled and
 * keepHistory go to store.accept, onReceived fires for newly stored events, and onChanged reports
 * status changes.
 */
internal class CcspLan(
    context: Context,
    private val store: CcspStore,
    private val identity: CcspIdentity,
    private val sendEnabled: () -> Boolean,
    private val receiveEnabled: () -> Boolean,
    private val keepHistory: () -> Boolean,
    private val onReceived: (String, CcspEvent) -> Unit,
    private val onChanged: () -> Unit,
) : AutoCloseable {
    /**
     * Volatile because the accept thread, the pools and the scheduler all poll it; once it is
     * true, loops and queued tasks stop.
     */
    @Volatile private var closed = false
    private val nsd = context.getSystemService(NsdManager::class.java)
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * This name is sent to peers during pairing and is capped at 80 characters.
     */
    private val name = Build.MODEL.take(80).ifBlank { "Android" }
    private val scheduler = Executors.newSingleThreadScheduledExecutor()
    /**
     * With no queue and at most 4 threads, a fifth concurrent task is rejected; callers close the
     * socket or report failure.
     */
    private val exchanges = ThreadPoolExecutor(0, 4, 30L, TimeUnit.SECONDS, SynchronousQueue())
    /**
     * Four threads, matching the limit of 4 in-flight peers in drain.
     */
    private val senders = Executors.newFixedThreadPool(4)
    /**
     * Pins with a send in flight. It is changed only on the scheduler thread, so each peer has at
     * most one connection at a time.
     */
    private val sending = mutableSetOf<String>()
    /**
     * Per address: the window start and the connection count. Only the accept thread touches it.
     */
    private val incomingRates = linkedMapOf<InetAddress, Pair<Long, Int>>()
    /**
     * Concurrent because savePeer writes it from exchange threads while drain reads it.
     */
    private val endpoints = ConcurrentHashMap<String, InetSocketAddress>()
    private val resolved = linkedMapOf<String, NsdServiceInfo>()
    /**
     * Wall-clock time of the last good exchange per pin. A failed send clears it.
     */
    private val lastSuccess = ConcurrentHashMap<String, Long>()
    /**
     * Per pin: the elapsedRealtime when the next attempt is due, and the backoff to use after the
     * next failure.
     */
    private val retries = linkedMapOf<String, Pair<Long, Long>>()
    /**
     * The pending drain timer. Each drain cancels it before it may set a new one.
     */
    private var retry: ScheduledFuture<*>? = null
    /**
     * Open sockets, so close() can break threads blocked in reads.
     */
    private val sockets = ConcurrentHashMap.newKeySet<Socket>()
    @Volatile private var offer: Offer? = null
    /**
     * Non-null while a pairing waits for the local user. It also blocks a second pairing from
     * starting at the same time.
     */
    @Volatile private var confirmation: CompletableFuture<Boolean>? = null
    private var resolving = false
    /**
     * The peer name and code shown to the user during a pairing. Only handlePair sets and clears
     * it.
     */
    @Volatile var pairingPrompt: Pair<String, String>? = null
        private set
    /**
     * Found services waiting to be resolved, taken oldest first and capped at 32.
     */
    private val discovered = linkedMapOf<String, NsdServiceInfo>()
    /**
     * The client check accepts a certificate whose fingerprint equals a stored peer pin, or any
     * certificate while an invite is alive, so a new device can pair. Once closed it rejects all.
     * Port 0 picks a free port, which is then advertised over NSD.
     */
    private val server = (identity.tls { fingerprint ->
        if (closed) false else store.state.peers.any { it.pin == fingerprint } || aliveOffer() != null
    }.serverSocketFactory.createServerSocket(0) as SSLServerSocket).apply {
        enabledProtocols = arrayOf("TLSv1.3")
        needClientAuth = true
    }
    /**
     * A random name per instance. It lets discovery skip this instance's own service and feeds the
     * advertised tag.
     */
    private val serviceName = "ccsp-" + UUID.randomUUID().toString().substring(0, 12)
    private val registration = object : NsdManager.RegistrationListener {
        override fun onServiceRegistered(info: NsdServiceInfo) = Unit
        override fun onRegistrationFailed(info: NsdServiceInfo, error: Int) = Unit
        override fun onServiceUnregistered(info: NsdServiceInfo) = Unit
        override fun onUnregistrationFailed(info: NsdServiceInfo, error: Int) = Unit
    }
    private val discovery = object : NsdManager.DiscoveryListener {
        override fun onDiscoveryStarted(type: String) = Unit
        // NSD callbacks arrive off the scheduler, so the work moves there. Once 32 services are
        // queued, later finds are dropped, including updates to names already queued.
        override fun onServiceFound(info: NsdServiceInfo) = schedule {
            if (discovered.size < 32 && info.serviceName != serviceName) {
                discovered[info.serviceName] = info
                resolveNext()
            }
        }
        // Endpoints already derived from the lost service are kept.
        override fun onServiceLost(info: NsdServiceInfo) = schedule {
            discovered.remove(info.serviceName)
            resolved.remove(info.serviceName)
        }
        override fun onDiscoveryStopped(type: String) = Unit
        override fun onStartDiscoveryFailed(type: String, error: Int) = Unit
        override fun onStopDiscoveryFailed(type: String, error: Int) = Unit
    }
    init {
        // accept() blocks, so it runs on its own daemon thread.
        Thread({ acceptLoop() }, "CCSP accept").apply { isDaemon = true }.start()
        // NSD failures are swallowed. Joining an invitation still works because it connects to the
        // address and port in the invite.
        runCatching {
            nsd.registerService(NsdServiceInfo().apply {
                serviceName = this@CcspLan.serviceName
                serviceType = TYPE
                port = server.localPort
                // The attribute is a tag of the service name and own pin, which updateEndpoints
                // recomputes for each known peer to find a match.
                setAttribute("id", CcspIdentity.tag(serviceName, identity.pin))
            }, NsdManager.PROTOCOL_DNS_SD, registration)
            nsd.discoverServices(TYPE, NsdManager.PROTOCOL_DNS_SD, discovery)
        }
        // Starts an initial drain so stored pending deliveries go out.
        wake()
    }
    /**
     * Tasks after close are skipped and their exceptions swallowed. A rejection after shutdownNow
     * is ignored; other errors propagate.
     */
    private fun schedule(task: () -> Unit) {
        runCatching {
            scheduler.execute { if (!closed) runCatching(task) }
        }.onFailure { if (it !is RejectedExecutionException) throw it }
    }
    // Resolves discovered services one at a time.
    private fun resolveNext() {
        // Every completion path resets the flag and calls this again, so the queue is worked
        // through serially.
        if (resolving || discovered.isEmpty()) return
        val next = discovered.entries.first().value
        discovered.remove(discovered.entries.first().key)
        resolving = true
        runCatching { nsd.resolveService(next, object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, error: Int) = schedule {
                resolving = false
                resolveNext()
            }
            override fun onServiceResolved(info: NsdServiceInfo) = schedule {
                // When 32 are resolved, the oldest is evicted first.
                if (resolved.size >= 32) resolved.remove(resolved.keys.first())
                resolved[info.serviceName] = info
                // A new resolution may give a peer its first or a new endpoint, so sending is
                // retried at once.
                updateEndpoints()
                drain()
                resolving = false
                resolveNext()
            }
        }) }.onFailure {
            // The service was already dequeued, so moving on still shrinks the queue.
            resolving = false
            resolveNext()
        }
    }
    /**
     * A resolved service is used only if its id attribute matches a stored peer's tag and it has
     * an address on a LAN link, with IPv4 preferred. All other services are skipped.
     */
    private fun updateEndpoints() {
        resolved.values.forEach { info ->
            val id = info.attributes["id"]?.toString(Charsets.US_ASCII) ?: return@forEach
            val peer = store.state.peers.firstOrNull { CcspIdentity.tag(info.serviceName, it.pin) == id } ?: return@forEach
            // From API 34 all host addresses are checked; earlier versions have only a single
            // host.
            val address = (if (Build.VERSION.SDK_INT >= 34) info.hostAddresses
                else listOfNotNull(info.host)).sortedBy { it !is Inet4Address }.firstOrNull { local(it) } ?: return@forEach
            if (endpoints.put(peer.pin, InetSocketAddress(address, info.port)) != InetSocketAddress(address, info.port)) {
                retries.remove(peer.pin)
            }
        }
    }
    /**
     * Collects every link address on Wi-Fi or Ethernet networks, Wi-Fi first, because sortedBy
     * puts false before true. Other transports are left out.
     */
    private fun lanLinks(): List<Pair<Network, LinkAddress>> = connectivity.allNetworks
        .sortedBy { connectivity.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) != true }
        .flatMap { network ->
            val caps = connectivity.getNetworkCapabilities(network)
            if (caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true ||
                caps?.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) == true) {
                connectivity.getLinkProperties(network)?.linkAddresses.orEmpty().map { network to it }
            } else emptyList()
        }
    private fun local(address: InetAddress): Boolean = networkFor(address) != null
    private fun networkFor(address: InetAddress): Network? {
        if (address.isAnyLocalAddress || address.isMulticastAddress || address.isLoopbackAddress) return null
        return lanLinks().firstOrNull { (_, linkAddress) ->
            IpPrefix(linkAddress.address, linkAddress.prefixLength).contains(address)
        }?.first
    }
    /**
     * Uses the first IPv4 LAN address, the server port, the own pin and a 32-hex-character random
     * token. The offer lasts PAIR_TIMEOUT and replaces any earlier one. It throws when closed or
     * when no IPv4 LAN address exists.
     */
    fun invite(): CcspInvite {
        check(!closed)
        val address = lanLinks().firstOrNull { it.second.address is Inet4Address && !it.second.address.isLoopbackAddress }
            ?.second?.address?.hostAddress ?: throw IOException("LAN unavailable")
        return CcspInvite(address, server.localPort, identity.pin, UUID.randomUUID().toString().replace("-", ""))
            .also { offer = Offer(it, SystemClock.elapsedRealtime() + PAIR_TIMEOUT) }
    }
    /**
     * The deadline uses elapsedRealtime, so wall-clock changes do not stretch or cut it.
     */
    private fun aliveOffer() = offer?.takeIf { SystemClock.elapsedRealtime() < it.deadline }
    /**
     * Only the current offer can be cancelled. Completing the confirmation with false wakes a
     * waiting handlePair, which then declines.
     */
    fun cancelInvite(invite: CcspInvite) = synchronized(this) {
        if (offer?.invite == invite) {
            offer = null
            confirmation?.complete(false)
        }
    }
    /**
     * done gets true only if the whole handshake and savePeer succeed. If all 4 exchange threads
     * are busy it gets false; other execute errors propagate.
     */
    fun join(invite: CcspInvite, confirm: (String, String) -> CompletableFuture<Boolean>, done: (Boolean) -> Unit) {
        runCatching {
            exchanges.execute {
                done(runCatching {
                // Joining one's own invitation is refused.
                require(invite.pin != identity.pin)
                val address = InetSocketAddress(invite.address, invite.port)
                // connect pins TLS to the inviter's pin, so the other side must present the
                // certificate named in the invitation.
                connect(invite.pin, address) { socket, input, output ->
                    // Protocol magic "CCS\u0001"
                    output.writeInt(CcspWire.VERSION)
                    // Pairing request
                    output.writeByte(CcspWire.PAIR)
                    output.writeUTF(invite.token)
                    output.writeUTF(name)
                    // Sends the own server port so the inviter can save an endpoint; handlePair
                    // refuses 0.
                    output.writeShort(server.localPort)
                    output.flush()
                    // The inviter answers false when its offer is gone, busy or the token differs.
                    if (!input.readBoolean()) throw IOException("Invitation declined")
                    val peerName = readName(input)
                    // The read timeout is raised because the next steps wait for a person on each
                    // side.
                    socket.soTimeout = PAIR_TIMEOUT.toInt()
                    // The code uses the order (inviter pin, joiner pin, token). handlePair uses
                    // code(identity.pin, pin, token), where its own pin is the inviter's, so both
                    // screens show the same code.
                    val accepted = confirm(peerName, CcspIdentity.code(invite.pin, identity.pin, invite.token))
                        .get(PAIR_TIMEOUT, TimeUnit.MILLISECONDS)
                    output.writeBoolean(accepted)
                    output.flush()
                    // Both users must accept: the local decision is sent, then the inviter's final
                    // answer is read.
                    if (!accepted || !input.readBoolean()) throw IOException("Pairing declined")
                    savePeer(invite.pin, peerName, address)
                }
                }.isSuccess)
            }
        }.onFailure {
            if (it is RejectedExecutionException) done(false) else throw it
        }
    }
    fun confirmPair(accepted: Boolean) {
        confirmation?.complete(accepted)
    }
    /**
     * The inviting side of the handshake: check the token, exchange names, wait for both
     * decisions, then save the peer.
     */
    private fun handlePair(pin: String, socket: SSLSocket, input: DataInputStream, output: DataOutputStream) {
        val token = input.readUTF()
        // Under the lock, an alive offer, no running pairing, a non-self pin and a constant-time
        // token match are all required. Creating the future claims the session.
        val session = synchronized(this) {
            aliveOffer()?.takeIf {
                confirmation == null && pin != identity.pin &&
                    MessageDigest.isEqual(token.toByteArray(Charsets.US_ASCII), it.invite.token.toByteArray(Charsets.US_ASCII))
            }?.also { confirmation = CompletableFuture() }
        }
        // join() turns this false into "Invitation declined".
        if (session == null) {
            output.writeBoolean(false)
            output.flush()
            return
        }
        val confirmation = checkNotNull(this.confirmation)
        try {
            val peerName = readName(input)
            val endpointPort = input.readUnsignedShort().takeIf { it > 0 } ?: throw IOException("Missing endpoint")
            pairingPrompt = peerName to CcspIdentity.code(identity.pin, pin, token)
            onChanged()
            output.writeBoolean(true)
            output.writeUTF(name)
            output.flush()
            socket.soTimeout = PAIR_TIMEOUT.toInt()
            // The joiner's answer is read first. The local decision is then awaited for whatever
            // remains of the offer's lifetime, at least 1 ms; a timeout throws and the finally
            // block cleans up. The offer must also be unchanged.
            val accepted = input.readBoolean() && confirmation.get(
                (session.deadline - SystemClock.elapsedRealtime()).coerceAtLeast(1L), TimeUnit.MILLISECONDS
            ) && aliveOffer() == session
            if (accepted) {
                synchronized(this) {
                    // Rechecked under the lock and consumed, so one invitation pairs at most one
                    // device.
                    if (closed || offer != session) throw IOException("Invitation cancelled")
                    offer = null
                }
                // The endpoint is the connecting address with the port the joiner advertised.
                savePeer(pin, peerName, InetSocketAddress(socket.inetAddress, endpointPort))
            }
            output.writeBoolean(accepted)
            output.flush()
        } finally {
            // Runs even after failure or decline, so any attempt ends the invitation and frees the
            // way for the next pairing.
            synchronized(this) {
                if (offer == session) offer = null
                this.confirmation = null
                pairingPrompt = null
            }
            onChanged()
        }
    }
    /**
     * Strips control and format characters, keeps 80 characters and falls back to a fixed name
     * when blank.
     */
    private fun readName(input: DataInputStream) = input.readUTF()
        .filter { !it.isISOControl() && Character.getType(it) != Character.FORMAT.toInt() }
        .take(80).ifBlank { "设备" }
    /**
     * A pin that is already stored keeps its existing entry and name. Closing mid-update aborts
     * with an exception.
     */
    private fun savePeer(pin: String, peerName: String, endpoint: InetSocketAddress?) {
        store.update { state ->
            if (closed) throw IOException("Sync paused")
            if (state.peers.any { it.pin == pin }) state else state.copy(
            peers = state.peers + CcspPeer(pin, peerName)
        ) }
        if (endpoint != null) endpoints[pin] = endpoint
        markSuccess(pin)
        // Endpoints are refreshed and pending events sent to the new peer on the scheduler thread.
        schedule {
            updateEndpoints()
            drain()
        }
    }
    /**
     * Ends when accept() throws, which close() causes by closing the server. Non-LAN and
     * rate-limited clients are dropped before any TLS work.
     */
    private fun acceptLoop() {
        while (!closed) {
            val socket = try {
                server.accept() as SSLSocket
            } catch (_: IOException) {
                return
            }
            if (!local(socket.inetAddress) || !admit(socket.inetAddress, SystemClock.elapsedRealtime())) {
                runCatching { socket.close() }
                continue
            }
            // The socket is closed after serving, or at once if the pool is full.
            runCatching { exchanges.execute {
                runCatching { serve(socket) }
                runCatching { socket.close() }
            } }.onFailure {
                runCatching { socket.close() }
                if (it !is RejectedExecutionException) throw it
            }
        }
    }
    // Rate limit: at most 12 connections per address within 10 s, and at most 128 tracked addresses.
    private fun admit(address: InetAddress, now: Long): Boolean {
        // The window is fixed from an address's first connection, not sliding. With 12 connections
        // by t=3 s, the 13th is refused until t=10 s, when the entry expires and a new window
        // starts.
        incomingRates.entries.removeAll { now - it.value.first >= 10_000L }
        val state = incomingRates[address] ?: (now to 0)
        // A new address is refused while 128 addresses are tracked.
        if (state.second >= 12 || state.second == 0 && incomingRates.size >= 128) return false
        incomingRates[address] = state.first to state.second + 1
        return true
    }
    /**
     * The peer's pin is the fingerprint of its client certificate. One connection carries up to 50
     * requests, and each starts with VERSION and an opcode.
     */
    private fun serve(socket: SSLSocket) {
        sockets += socket
        try {
            if (closed || !local(socket.inetAddress)) return
            socket.soTimeout = 3000
            socket.startHandshake()
            val pin = CcspIdentity.fingerprint(socket.session.peerCertificates.first() as X509Certificate)
            val input = DataInputStream(socket.inputStream.buffered())
            val output = DataOutputStream(socket.outputStream.buffered())
            repeat(50) {
            if (closed || input.readInt() != CcspWire.VERSION) return
            when (input.readUnsignedByte()) {
                // Pairing request
                CcspWire.PAIR -> { handlePair(pin, socket, input, output); return }
                // Reachability check
                CcspWire.PROBE -> {
                    // Probes from unknown pins end the connection; known peers get a single byte.
                    if (store.state.peers.none { it.pin == pin }) return
                    output.writeByte(1)
                    markSuccess(pin)
                }
                // Event delivery
                CcspWire.PUT -> {
                    if (store.state.peers.none { it.pin == pin }) return
                    val event = CcspWire.readEvent(input, System.currentTimeMillis())
                    // A result of 2 triggers onReceived and is answered as SAVED; other codes are
                    // echoed. The sender treats any reply other than SAVED as failure.
                    val accepted = store.accept(pin, event, keepHistory()) { !closed && receiveEnabled() }
                    if (accepted == 2) onReceived(pin, event)
                    output.writeByte(if (accepted == 2) CcspWire.SAVED else accepted)
                    markSuccess(pin)
                }
                else -> return
            }
            output.flush()
            }
        } finally {
            sockets -= socket
        }
    }
    /**
     * The socket is bound to the LAN network that contains the endpoint, and TLS accepts only the
     * given pin. It fails when the endpoint is not on a LAN link.
     */
    private fun connect(pin: String, endpoint: InetSocketAddress, block: (SSLSocket, DataInputStream, DataOutputStream) -> Unit) {
        if (closed) throw IOException("LAN unavailable")
        val network = networkFor(endpoint.address ?: throw IOException("LAN unavailable")) ?: throw IOException("LAN unavailable")
        (identity.tls { it == pin }.socketFactory.createSocket() as SSLSocket).use { socket ->
            sockets += socket
            try {
                if (closed) throw IOException("Sync paused")
                socket.enabledProtocols = arrayOf("TLSv1.3")
                socket.soTimeout = 3000
                network.bindSocket(socket)
                // 1.5 s to connect and 3 s per read.
                socket.connect(endpoint, 1500)
                socket.startHandshake()
                block(socket, DataInputStream(socket.inputStream.buffered()), DataOutputStream(socket.outputStream.buffered()))
            } finally {
                sockets -= socket
            }
        }
    }
    fun wake() = schedule(::drain)
    /**
     * Sends pending events to every reachable peer, then sets a timer for the earliest retry or
     * expiry.
     */
    internal fun drain() {
        retry?.cancel(false)
        if (closed || !sendEnabled()) return
        val before = store.state
        // A change the store makes during an identity update is reported through onChanged.
        store.update { it }
        if (before != store.state) onChanged()
        val now = SystemClock.elapsedRealtime()
        val wallNow = System.currentTimeMillis()
        // Pending deliveries expire one hour after creation.
        var next = store.state.pending.minOfOrNull { it.event.created + CcspWire.TTL - wallNow }?.coerceAtLeast(1L)?.plus(now) ?: Long.MAX_VALUE
        run sendLoop@{
            store.state.peers.forEach peers@{ peer ->
                if (peer.pin in sending) return@peers
                val endpoint = endpoints[peer.pin] ?: return@peers
                val events = store.state.pending.filter { peer.pin in it.targets }
                if (events.isEmpty()) return@peers
                // A peer with no record is due now, with a 1000 ms first backoff.
                val retryState = retries[peer.pin] ?: (0L to 1000L)
                val due = retryState.first
                if (due > now) {
                    next = minOf(next, due)
                    return@peers
                }
                // Scanning stops at 4 in-flight peers; each completion calls drain again.
                if (sending.size >= 4) return@sendLoop
                sending += peer.pin
                senders.execute {
                    val ok = runCatching { send(peer.pin, endpoint, events) }.isSuccess
                    schedule {
                        sending -= peer.pin
                        // A failure backs off only if the endpoint did not change meanwhile. The
                        // wait is b plus jitter up to b/4, then b doubles up to 60 s: 1000–1250
                        // ms, then 2000, 4000, and so on to 60000.
                        if (!ok && endpoints[peer.pin] == endpoint) {
                            lastSuccess.remove(peer.pin)
                            val jitter = Random.nextLong(retryState.second / 4 + 1)
                            retries[peer.pin] = SystemClock.elapsedRealtime() + retryState.second + jitter to
                                (retryState.second * 2).coerceAtMost(60_000L)
                            onChanged()
                        } else retries.remove(peer.pin)
                        drain()
                    }
                }
            }
        }
        // Sleeps until the earliest due retry or expiry; a drain that finds nothing pending and no
        // retry due sets no timer.
        if (next != Long.MAX_VALUE && !closed) retry = scheduler.schedule(Runnable { if (!closed) runCatching(::drain) },
            (next - SystemClock.elapsedRealtime()).coerceAtLeast(1L), TimeUnit.MILLISECONDS)
    }
    /**
     * Events go one by one over one connection, each awaiting SAVED before acknowledgment. Expired
     * events are skipped. It stops quietly if closed, disabled or the peer is removed, and throws
     * on the first other reply, while earlier acknowledgments stand.
     */
    private fun send(pin: String, endpoint: InetSocketAddress, events: List<CcspDelivery>) {
        connect(pin, endpoint) { _, input, output ->
            events.forEach {
                if (closed || !sendEnabled()) return@connect
                if (store.state.peers.none { peer -> peer.pin == pin }) return@connect
                if (it.event.created < System.currentTimeMillis() - CcspWire.TTL) return@forEach
                output.writeInt(CcspWire.VERSION)
                output.writeByte(CcspWire.PUT)
                CcspWire.writeEvent(output, it.event)
                output.flush()
                if (input.readUnsignedByte() != CcspWire.SAVED) throw IOException("Receiver paused")
                store.acknowledge(it.event.id, pin)
                markSuccess(pin)
            }
        }
    }
    private fun markSuccess(pin: String) {
        lastSuccess[pin] = System.currentTimeMillis()
        onChanged()
    }
    fun lastContact(pin: String) = lastSuccess[pin]
    /**
     * The flag is set first so loops stop. Completing the confirmation wakes a pending pairing,
     * and closing the server and sockets unblocks accept and reads.
     */
    override fun close() {
        closed = true
        offer = null
        confirmation?.complete(false)
        runCatching { server.close() }
        sockets.forEach { runCatching { it.close() } }
        runCatching { nsd.stopServiceDiscovery(discovery) }
        runCatching { nsd.unregisterService(registration) }
        scheduler.shutdownNow()
        exchanges.shutdownNow()
        senders.shutdownNow()
    }
    private class Offer(val invite: CcspInvite, val deadline: Long)
    companion object {
        /**
         * Used for both the offer lifetime and the socket read timeout during pairing.
         */
        private const val PAIR_TIMEOUT = 120000L
        private const val TYPE = "_ccsp._tcp."
    }
}
