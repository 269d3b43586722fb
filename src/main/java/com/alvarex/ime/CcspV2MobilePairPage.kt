/*
 * Runs a TLS 1.3 pairing server on a system-chosen port, advertises it over DNS-SD under this
 * session's id, and serves one connection at a time on a daemon thread. Each connection swaps
 * hello tuples, then either goes to the optional host or reads a name claim bound to this session.
 * The user is asked through consent, the verdict is sent back, and an accepted peer is reported as
 * an approval tied to its device id and certificate key. close() declines any open prompt,
 * unregisters the service and closes the sockets, which also ends the accept loop.
 */
package com.alvarex.ime

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket

/* Advertises a TLS pairing endpoint over DNS-SD and asks for consent before approving a peer. */
internal class CcspV2MobilePairPage(
    context: Context,
    private val identity: CcspV2Identity,
    private val consent: (String, CompletableFuture<Boolean>) -> Unit,
    private val approved: (CcspV2MobileApproval) -> Unit,
    private val onFailure: (Throwable) -> Unit = {},
    private val host: CcspV2PairHost? = null,
) : AutoCloseable {
    private val manager = context.getSystemService(NsdManager::class.java)
    val session: UUID = UUID.randomUUID()
    // Port 0 lets the system pick a free port, and client authentication is required so the peer's
    // certificate key can be read after the handshake.
    private val server: SSLServerSocket = (identity.pairingTls().serverSocketFactory
        .createServerSocket(0) as SSLServerSocket).apply {
        enabledProtocols = arrayOf("TLSv1.3")
        needClientAuth = true
        sslParameters = sslParameters.apply { applicationProtocols = arrayOf("ccsp/2") }
    }
    private val registration = object : NsdManager.RegistrationListener {
        // A failed registration shuts the whole page down.
        override fun onRegistrationFailed(service: NsdServiceInfo, error: Int) = close()
        override fun onServiceRegistered(service: NsdServiceInfo) {}
        override fun onServiceUnregistered(service: NsdServiceInfo) {}
        override fun onUnregistrationFailed(service: NsdServiceInfo, error: Int) {}
    }
    // Written by the worker thread and read by close() on another thread, so close() can interrupt
    // a live connection or prompt.
    @Volatile private var active: SSLSocket? = null
    @Volatile private var pending: CompletableFuture<Boolean>? = null

    init {
        try {
            val name = Build.MODEL.filterNot(Char::isISOControl).takeWhileIndexedUtf8(64)
                .ifBlank { "Android" }
            // Removing the dashes turns the UUID into 32 hex characters, used both as the service
            // name and the sid attribute.
            val serviceName = session.toString().replace("-", "")
            val service = NsdServiceInfo().apply {
                serviceType = "_alvarex-pair._tcp."
                setServiceName(serviceName)
                port = server.localPort
                setAttribute("v", "2"); setAttribute("sid", serviceName)
                setAttribute("platform", "2"); setAttribute("name", name)
            }
            manager.registerService(service, NsdManager.PROTOCOL_DNS_SD, registration)
            val worker = Thread({
                while (!server.isClosed) {
                    val socket = try {
                        server.accept() as SSLSocket
                    } catch (e: IOException) { return@Thread }
                    active = socket
                    // use closes the socket even when receive() throws, and the error goes to
                    // onFailure.
                    socket.use { connected -> runCatching { connected.receive() }.onFailure(onFailure) }
                    active = null
                }
            }, "ccsp-mobile-pair").apply { isDaemon = true }
            worker.start()
        } catch (error: Exception) { close(); throw error }
    }

    val port: Int get() = server.localPort

    fun invitationCode(): String? = host?.invite(port)

    /* Keeps whole code points while the UTF-8 size stays within the limit. */
    private fun String.takeWhileIndexedUtf8(limit: Int) = buildString {
        var length = 0
        for (point in this@takeWhileIndexedUtf8.codePoints().toArray()) {
            length += String(Character.toChars(point)).toByteArray(Charsets.UTF_8).size
            if (length > limit) break
            appendCodePoint(point)
        }
    }

    private fun SSLSocket.receive() {
        // Checked again because close() may have run between accept and this call.
        if (server.isClosed) return
        soTimeout = 5_000
        sslParameters = sslParameters.apply { applicationProtocols = arrayOf("ccsp/2") }
        startHandshake(); if (applicationProtocol != "ccsp/2") return
        // single() throws unless the chain holds exactly one certificate, and a key that ecKey
        // rejects ends the exchange silently.
        val peer = session.peerCertificates.single().publicKey.encoded
        ecKey(peer) ?: return
        val input = DataInputStream(getInputStream())
        val output = DataOutputStream(getOutputStream())
        fun send(bytes: ByteArray) {
            CcspV2Wire.writeFrame(output, bytes); output.flush()
        }
        val served = CcspCborWriter().apply {
            tuple(9); uint(2); uint(1); uint(2); uint(2); uint(13)
            uint(2_097_152L); uint(30); id(identity.deviceId)
            bytes(ByteArray(32).also(SecureRandom()::nextBytes))
        }.finish()
        send(served)
        val hello = CcspV2Wire.readFrame(input)
        with(CcspV2Wire.Reader(hello)) {
            // The first four values must match exactly, and the next three must fall within these
            // ranges. The values this side sends (13, 2,097,152 and 30) fall inside them too.
            if (arraySize(9) != 9 || uint() != 2L || uint() != 1L || uint() != 2L ||
                uint() != 2L || uint() !in 8L..15L || uint() !in 1024L..2_097_152L ||
                uint() !in 10L..120L) return
            val browser = id()
            // Rejects a peer that presents this device's own id.
            if (browser == identity.deviceId || bytes(32).size != 32) return
            finish()
            val named = CcspV2Wire.readFrame(input)
            // When the host handles the frame and returns true, the local consent flow is skipped.
            if (host != null && host.receive(this@receive, named, served, hello, browser, peer, this@CcspV2MobilePairPage.port) { !server.isClosed }) return
            val claim = CcspV2Wire.Reader(named)
            // The claim must name this page's session, which ties the peer to the service
            // advertised here.
            if (claim.arraySize(4) != 4 || claim.uint() != 2L || claim.uint() != 15L ||
                claim.id() != this@CcspV2MobilePairPage.session) return
            val androidName = claim.text(64); claim.finish()
            // Uses the default UTF-8 encoding, so the name must be 1 to 64 bytes with no control
            // characters.
            if (androidName.toByteArray().size !in 1..64 || androidName.any(Char::isISOControl)) return
            val confirmation = CompletableFuture<Boolean>().also { pending = it }
            val accepted = try {
                consent(androidName, confirmation)
                // Closing the page during the wait turns even a positive answer into a refusal.
                confirmation.get(24, TimeUnit.SECONDS) && !server.isClosed
            } catch (e: TimeoutException) {
                // Completing with false makes any later answer from the UI have no effect.
                confirmation.complete(false); false
            } finally { pending = null }
            send(CcspCborWriter().apply { tuple(3); uint(2); uint(16); uint(if (accepted) 1L else 0L) }.finish())
            // The approval is raised only after the verdict frame has been sent.
            if (accepted) approved(CcspV2MobileApproval(browser, peer))
        }
    }

    override fun close() {
        // Completing the pending future first releases a worker blocked in confirmation.get().
        pending?.complete(false)
        runCatching { manager.unregisterService(registration) }
        runCatching { server.close() }; runCatching { active?.close() }
    }
}
