/*
 * Runs a TLS 1.3 server for one device group, advertises it over DNS-SD, and records where other
 * roster members' services can be reached. The constructor opens the server socket, registers the
 * service, starts discovery and starts one daemon thread that accepts connections. Each connection
 * goes through receive, which swaps hello frames and checks the peer against the roster. It then
 * handles frames in a loop: roster updates, domain commands or clip offers. currentLink and
 * store.state.v2Link are compared by reference, so a link replaced meanwhile stops work. close
 * tears down registration, discovery and the socket.
 */
package com.alvarex.ime

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Arrays
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket

class CcspV2Listener(
    context: Context,
    private val identity: CcspV2Identity,
    private val link: CcspV2Link,
    private val store: CcspStore,
    private val enabled: () -> Boolean,
    private val retain: () -> Boolean,
    private val onReceived: (String, CcspEvent) -> Unit,
    private val onEndpoint: () -> Unit = {},
    private val onRevoked: () -> Unit = {},
    private val onRich: (CcspV2SignedEvent) -> Unit = {},
    private val domainEnabled: (Int) -> Boolean = { false },
    private val onDomain: (CcspV2DomainEvent) -> Unit = {},
    private val clipboardEnabled: () -> Boolean = enabled,
) : AutoCloseable {
    // Written by the accept thread when a roster update is adopted and read from NSD callbacks, so
    // writes must be visible across threads.
    @Volatile
    private var currentLink = link
    private val manager = context.getSystemService(NsdManager::class.java)
    // The roster is passed as a lambda rather than a value, so groupTls reads whatever currentLink
    // holds when it calls it. Port 0 picks a free ephemeral port, which is then advertised in the
    // registration.
    private val server = identity.groupTls { currentLink.roster }
        .serverSocketFactory.createServerSocket(0) as SSLServerSocket
    val port: Int get() = server.localPort
    // Looks up the peer of the link given to the constructor, not of currentLink.
    val endpoint: InetSocketAddress? get() = endpoints[link.peer]
    // Filled and emptied by NSD callbacks and read by callers on other threads, hence the
    // concurrent map.
    internal val endpoints = ConcurrentHashMap<UUID, InetSocketAddress>()
    // Maps a resolved service name back to its member so onServiceLost, which only gets the name,
    // can drop the right endpoint.
    private val services = ConcurrentHashMap<String, UUID>()
    // Holds service names with a resolve in flight; add returning false skips a second resolve of
    // the same name.
    private val resolving = ConcurrentHashMap.newKeySet<String>()
    private val discovery = object : NsdManager.DiscoveryListener {
        override fun onStartDiscoveryFailed(type: String, error: Int) {}
        override fun onStopDiscoveryFailed(type: String, error: Int) {}
        override fun onDiscoveryStarted(type: String) {}
        override fun onDiscoveryStopped(type: String) {}
        override fun onServiceFound(info: NsdServiceInfo) {
            // Ignores names that match no other roster member, which includes this device's own
            // registration.
            if (server.isClosed || serviceMember(info.serviceName) == null ||
                !resolving.add(info.serviceName)
            ) return
            // If resolveService throws, the name is removed from resolving so a later sighting can
            // try again.
            try { manager.resolveService(info, object : NsdManager.ResolveListener {
                override fun onResolveFailed(info: NsdServiceInfo, error: Int) {
                    // Freed on failure as well, otherwise the name could never be resolved again.
                    resolving.remove(info.serviceName)
                }
                override fun onServiceResolved(info: NsdServiceInfo) {
                    resolving.remove(info.serviceName)
                    if (server.isClosed) return
                    // The roster may have changed while resolving, so membership is checked again
                    // here.
                    if (serviceMember(info.serviceName) == null) return
                    val id = info.attributes["id"]
                        ?.toString(Charsets.US_ASCII)
                    val serviceId = serviceMember(info.serviceName)
                        ?.toString()?.replace("-", "")
                    val host = info.host
                    // The TXT "id" must equal the member's ID without hyphens and "v" must be "2".
                    // The port must be 1..65535 and the host must not be wildcard, loopback or
                    // multicast.
                    if (id != serviceId ||
                        info.attributes["v"]?.toString(Charsets.US_ASCII) != "2" ||
                        info.port !in 1..65535 || host == null ||
                        host.isAnyLocalAddress || host.isLoopbackAddress ||
                        host.isMulticastAddress) return
                    val peer = serviceMember(info.serviceName) ?: return
                    services[info.serviceName] = peer
                    endpoints[peer] = InetSocketAddress(host, info.port)
                    onEndpoint()
                }
            }) } catch (_: RuntimeException) { resolving.remove(info.serviceName) }
        }
        override fun onServiceLost(info: NsdServiceInfo) {
            // Only names that were resolved and recorded cause a removal, and onEndpoint fires
            // only then.
            services.remove(info.serviceName)?.let {
                endpoints.remove(it)
                onEndpoint()
            }
        }
    }
    private val registration = object : NsdManager.RegistrationListener {
        // A failed registration shuts the whole listener down, since peers could not find this
        // server.
        override fun onRegistrationFailed(info: NsdServiceInfo, error: Int) = close()
        override fun onUnregistrationFailed(info: NsdServiceInfo, error: Int) {}
        override fun onServiceRegistered(info: NsdServiceInfo) {}
        override fun onServiceUnregistered(info: NsdServiceInfo) {}
    }

    init {
        // Only TLS 1.3 is enabled and clients must present a certificate; receive matches that
        // certificate against the roster.
        server.enabledProtocols = arrayOf("TLSv1.3")
        server.needClientAuth = true
        server.sslParameters = server.sslParameters.apply {
            applicationProtocols = arrayOf("ccsp/2")
        }
        try {
            val id = identity.deviceId.toString().replace("-", "")
            manager.registerService(NsdServiceInfo().apply {
                serviceType = "_alvarex-v2._tcp."
                // The name is the hyphenless device ID plus eight random characters, e.g. "<32 hex
                // digits>-1a2b3c4d". serviceMember matches peers by this prefix.
                serviceName = "$id-${UUID.randomUUID().toString().take(8)}"
                port = server.localPort; setAttribute("v", "2"); setAttribute("id", id)
            }, NsdManager.PROTOCOL_DNS_SD, registration)
            manager.discoverServices("_alvarex-v2._tcp.", NsdManager.PROTOCOL_DNS_SD, discovery)
            Thread({
                while (!server.isClosed) {
                    // accept throws once close() has closed the socket, which ends the thread.
                    val socket = try { server.accept() as SSLSocket }
                        catch (_: IOException) { return@Thread }
                    // Connections are served one at a time on this thread. Any error is swallowed,
                    // and use closes the socket afterwards.
                    socket.use { runCatching { receive(it) } }
                }
            }, "ccsp-v2-listener").apply { isDaemon = true }.start()
        } catch (error: Exception) {
            // Undoes any partial registration or discovery before rethrowing, so a failed
            // constructor leaves nothing running.
            close(); throw error
        }
    }

    // Returns the first roster member other than this device whose hyphenless ID starts the
    // service name, or null.
    private fun serviceMember(name: String): UUID? {
        val peer = currentLink.roster.members.firstOrNull {
            it.deviceId != identity.deviceId &&
                name.startsWith(it.deviceId.toString().replace("-", ""))
        } ?: return null
        return peer.deviceId
    }

    fun endpointFor(peer: UUID): InetSocketAddress? = endpoints[peer]

    fun isOnline(peer: UUID): Boolean = endpoints.containsKey(peer)

    // Returning at any point closes the connection, because the caller wraps it in use.
    private fun receive(socket: SSLSocket) {
        // The connection is refused unless enabled and the store still holds the very link this
        // listener pins.
        if (!enabled() || store.state.v2Link !== currentLink) return
        // A read that waits 5 s throws, and runCatching in the accept loop swallows it, which ends
        // the connection.
        socket.soTimeout = 5_000
        socket.sslParameters = socket.sslParameters.apply {
            applicationProtocols = arrayOf("ccsp/2")
        }
        socket.startHandshake()
        if (socket.applicationProtocol != "ccsp/2") return
        val input = DataInputStream(socket.inputStream)
        val output = DataOutputStream(socket.outputStream)
        val hello = CcspCborWriter().apply {
            tuple(9); uint(2); uint(1); uint(2); uint(2)
            uint(13); uint(2_097_152); uint(30)
            id(identity.deviceId); bytes(ByteArray(32).also { SecureRandom().nextBytes(it) })
        }.finish()
        sendFrame(output, hello)
        val peerHello = CcspV2Wire.readFrame(input)
        val reader = CcspV2Wire.Reader(peerHello)
        // The peer's hello must have nine fields and first values 2 and 1. Its third value must be
        // at most 2 and its fourth at least 2.
        if (reader.arraySize(9) != 9 || reader.uint() != 2L || reader.uint() != 1L ||
            reader.uint() > 2L || reader.uint() < 2L) return
        val features = reader.uint()
        if (features !in 8L..15L) return
        val maximum = reader.uint()
        if (maximum !in 1024L..2_097_152L) return
        val interval = reader.uint()
        if (interval !in 10L..120L) return
        val peer = reader.id()
        val member = currentLink.roster.members.singleOrNull { it.deviceId == peer } ?: return
        // The peer's ID from the hello must be a roster member, and its TLS certificate key must
        // equal that member's signingSpki, binding the two.
        val certificate = socket.session.peerCertificates.single()
        if (!certificate.publicKey.encoded.contentEquals(member.signingSpki) ||
            reader.bytes(32).size != 32) return
        reader.finish()
        // Each frame's first value must be 2, and the second selects the handler. Frames that fail
        // checks end the connection, while a stale roster uses continue and keeps reading.
        while (!server.isClosed && enabled()) {
            val frame = CcspV2Wire.readFrame(input)
            val request = CcspV2Wire.Reader(frame)
            request.arraySize(9); if (request.uint() != 2L) return
            when (request.uint()) {
                3L -> {
                    val signed = CcspV2SignedRoster.fromFrame(frame)
                    val next = signed.roster
                    val pinned = currentLink
                    // A higher epoch must verify after the pinned roster. An equal epoch with a
                    // different digest must verify after the chain entry one epoch older. Lower
                    // epochs are ignored.
                    if (next.groupId != pinned.roster.groupId) return
                    if (next.epoch > pinned.roster.epoch) {
                        if (!signed.verifiesAfter(pinned.roster)) return
                    } else if (next.epoch == pinned.roster.epoch) {
                        if (!next.digest().contentEquals(pinned.roster.digest())) {
                            val old = pinned.chain.orEmpty()
                                .singleOrNull { it.roster.epoch == next.epoch - 1 }
                                ?.roster ?: return
                            // The larger digest wins at an equal epoch. With pinned epoch 5 and
                            // two conflicting epoch-5 rosters, the same one is kept whichever
                            // arrives first.
                            if (!signed.verifiesAfter(old) ||
                                Arrays.compareUnsigned(next.digest(), pinned.roster.digest()) <= 0
                            ) continue
                        } else continue
                    } else continue
                    val member = next.members.singleOrNull { it.deviceId == identity.deviceId }
                    // Counts as revoked if this device is missing or its signing key, or the
                    // encryption key held by the link, no longer matches.
                    val wasRevoked = member?.signingSpki?.contentEquals(identity.signingSpki) != true ||
                        !member.encryptionSpki.contentEquals(pinned.encryptionSpki)
                    // Drops chain entries at or above the new epoch before appending the new
                    // signed roster.
                    val chain = pinned.chain.orEmpty()
                        .filter { it.roster.epoch < next.epoch }
                    val candidate = if (wasRevoked) null else pinned.copy(
                        roster = next,
                        chain = chain + signed,
                    )
                    var accepted = false
                    // The update applies only if the store still holds pinned by reference.
                    // accepted records whether it did.
                    store.update {
                        if (!enabled() || it.v2Link !== pinned) it else {
                            accepted = true
                            it.copy(
                                v2Link = candidate,
                                // Keep only pending events whose recipient may
                                // receive under the new roster, re-stamped with its epoch.
                                v2Pending = if (!wasRevoked) {
                                    checkNotNull(member)
                                    // Without SEND permission in the new roster, all pending
                                    // events are dropped.
                                    if (member.permissions and CcspV2SignedEvent.SEND == 0) null
                                    else it.v2Pending?.filter { pending ->
                                        next.members.any { authorized ->
                                            authorized.deviceId == pending.recipientId &&
                                                authorized.permissions and CcspV2SignedEvent.RECEIVE != 0
                                        }
                                    }?.map { pending ->
                                        val rawOffer = pending.rawOffer
                                        pending.copy(
                                            rosterEpoch = next.epoch,
                                            rawOffer = if (rawOffer == null) null else {
                                                // The raw offer is re-encoded from a copy that
                                                // carries the new epoch, keeping it consistent with
                                                // rosterEpoch.
                                                val routed = pending.copy(rosterEpoch = next.epoch)
                                                CcspV2ClipOffer.encode(
                                                    routed,
                                                    CcspV2ClipOffer
                                                        .parseBodyRepresentations(rawOffer),
                                                )
                                            },
                                        )
                                    }
                                } else null,
                            )
                        }
                    }
                    if (!accepted) return
                    // On revocation the store's link was cleared above, and the caller is told.
                    if (candidate == null) { onRevoked(); return }
                    currentLink = candidate
                    onEndpoint()
                }
                CcspV2DomainEvent.KIND -> {
                    val command = CcspV2DomainEvent.parseFrame(frame)
                    val pinned = currentLink
                    // The command must be for an enabled domain, come from the handshake peer and
                    // verify against the pinned roster at the current time. The store must still
                    // hold pinned.
                    val accepted = domainEnabled(command.domain) &&
                        command.senderId == peer &&
                        command.verifies(pinned.roster, identity.deviceId, System.currentTimeMillis()) &&
                        store.state.v2Link === pinned
                    if (!accepted) return
                    onDomain(command)
                    // Acknowledges the command with status 0, echoing group, sender and event IDs.
                    sendFrame(output, CcspCborWriter().apply {
                        tuple(6); uint(2); uint(5); id(command.groupId)
                        id(command.senderId); id(command.eventId); uint(0)
                    }.finish())
                }
                else -> {
                    if (!clipboardEnabled()) return
                    val offer = CcspV2ClipOffer.parseFrame(frame)
                    val event = offer.event
                    val pinnedLink = currentLink
                    // The trailing lambda re-checks that clipboard sync is on and the link is
                    // unchanged.
                    val result = store.receiveV2(
                        offer, pinnedLink.roster, peer, identity.deviceId, retain(),
                    ) { clipboardEnabled() && store.state.v2Link === pinnedLink }
                    // Result 0 ends the connection without an acknowledgement.
                    if (result == 0) return
                    sendFrame(output, CcspCborWriter().apply {
                        tuple(6); uint(2); uint(5); id(event.groupId)
                        // Result 2 is acknowledged with 0 and any other non-zero result with 1.
                        // Only result 2 is passed on to callbacks.
                        id(event.senderId); id(event.eventId); uint(if (result == 2) 0L else 1L)
                    }.finish())
                    if (result == 2) {
                        // Any representation other than UTF-8 or plain text routes the offer to
                        // onRich; otherwise the plain payload goes to onReceived.
                        val hasRich = offer.representations.any {
                            it.mime != "text/plain;charset=utf-8" && it.mime != "text/plain"
                        }
                        if (hasRich) onRich(offer) else onReceived(
                            peer.toString(), CcspEvent(
                                event.eventId.toString(), event.createdAt,
                                event.payload, event.senderSequence),
                        )
                    }
                }
            }
        }
    }

    private fun sendFrame(output: DataOutputStream, payload: ByteArray) {
        // Flushes each frame at once so the peer is not left waiting on buffered bytes.
        CcspV2Wire.writeFrame(output, payload); output.flush()
    }

    override fun close() {
        // Each step is isolated so one failure does not skip the rest. Closing the server also
        // ends the accept thread.
        runCatching { manager.stopServiceDiscovery(discovery) }
        runCatching { manager.unregisterService(registration) }
        runCatching { server.close() }
    }
}
