/*
 * Runs the client side of a pairing and delivery protocol over TLS 1.3 sockets that must negotiate
 * the ALPN value ccsp/2. Each public method opens a fresh socket, swaps framed Hello tuples, then
 * sends its request and reads any reply; use closes the socket on return or on a throw. solicit
 * fetches an invitation and binds it to the TLS certificate it came over. join spends that
 * invitation on a pairing handshake with a user-checked code and ends with a signed roster chain
 * that must admit this device. The delivery methods push events or rosters to known members,
 * sharing the Hello check in connected.
 */
package com.alvarex.ime

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.security.Signature
import java.util.UUID
import javax.net.ssl.SSLSocket

/**
 * The identity supplies the TLS contexts, device id and signatures for every call, while
 * encryptionSpki is announced when joining and must reappear in the admitted roster entry.
 */
internal class CcspV2PairClient(
    private val identity: CcspV2Identity,
    private val encryptionSpki: ByteArray,
) {
    /**
     * Returns an invitation only if its administrator id and signing key match the Hello and the
     * certificate of the channel it arrived on. A malformed frame or a mismatch raises
     * IOException.
     */
    fun solicit(endpoint: InetSocketAddress, name: String): CcspV2Invitation {
        val socket = (identity.pairingTls().socketFactory.createSocket() as SSLSocket)
        socket.use {
            socket.enabledProtocols = arrayOf("TLSv1.3")
            socket.soTimeout = 4_000
            socket.connect(endpoint, 3_000)
            val tls = socket.sslParameters
            // SSLParameters is read as a copy, so the ALPN list takes effect only once it is set
            // back, and it must be in place before startHandshake.
            tls.applicationProtocols = arrayOf("ccsp/2"); socket.sslParameters = tls
            socket.startHandshake()
            if (socket.applicationProtocol != "ccsp/2") throw IOException("CCSP ALPN mismatch")
            // single() throws unless the peer presented exactly one certificate. Its encoded key
            // is compared with the invitation's signing key below.
            val administratorSpki = socket.session.peerCertificates.single().publicKey.encoded
            val input = DataInputStream(socket.inputStream); val output = DataOutputStream(socket.outputStream)
            send(output, hello()); val peer = CcspV2Wire.Reader(read(input))
            // The peer Hello must be a nine-element tuple whose first four numbers equal those
            // this client sends.
            if (peer.arraySize(9) != 9 || peer.uint() != 2L || peer.uint() != 1L || peer.uint() != 2L || peer.uint() != 2L) throw IOException("Invalid Hello")
            // The next three numbers are skipped unchecked, and a peer announcing this device's
            // own id is refused.
            peer.uint(); peer.uint(); peer.uint(); val administrator = peer.id(); if (peer.bytes(32).size != 32 || administrator == identity.deviceId) throw IOException("Invalid identity")
            peer.finish()
            val requestBytes = CcspCborWriter().apply {
                tuple(4); uint(2); uint(13); id(UUID(0L, 0L)); text(name)
            }.finish()
            send(output, requestBytes)
            // Raised from 4 to 28 seconds for the single read of the pairing reply.
            socket.soTimeout = 28_000
            val reply = CcspV2Wire.Reader(read(input))
            if (reply.arraySize(3) != 3 || reply.uint() != 2L || reply.uint() != 14L) throw IOException("Invalid pairing reply")
            val text = reply.text(2048); reply.finish()
            val invitation = CcspV2Invitation.parse(text, System.currentTimeMillis())
            // An invitation naming any other administrator or key than the one that just completed
            // TLS is rejected.
            if (invitation.administrator != administrator || !invitation.signingSpki.contentEquals(administratorSpki)) {
                throw IOException("Invitation does not match the requesting channel")
            }
            return invitation.routedThrough(endpoint)
        }
    }

    /**
     * Returns the verified roster chain, oldest first. confirm receives the code derived from the
     * transcript and decides acceptance; a false answer is still sent to the peer before
     * IOException is raised.
     */
    fun join(invitation: CcspV2Invitation, endpoint: InetSocketAddress, confirm: (String) -> Boolean): List<CcspV2SignedRoster> {
        // check throws IllegalStateException, not IOException, when the endpoint is not among the
        // invitation's endpoints.
        check(endpoint in invitation.endpoints)
        if (invitation.expiresAt <= System.currentTimeMillis()) throw IOException("Invitation expired")
        val administratorKey = ecKey(invitation.signingSpki) ?: throw IOException("Invalid administrator key")
        // The TLS context is built from the invitation's signing key, unlike solicit, which uses
        // pairingTls.
        val socket = (identity.tls(invitation.signingSpki).socketFactory.createSocket() as SSLSocket)
        socket.use {
            socket.enabledProtocols = arrayOf("TLSv1.3"); socket.soTimeout = 5_000
            socket.connect(endpoint, 3_000)
            val tls = socket.sslParameters
            tls.applicationProtocols = arrayOf("ccsp/2"); socket.sslParameters = tls
            socket.startHandshake()
            if (socket.applicationProtocol != "ccsp/2") throw IOException("CCSP ALPN mismatch")
            val input = DataInputStream(socket.inputStream); val output = DataOutputStream(socket.outputStream)
            // The administrator Hello is not parsed here. Both raw Hellos feed the transcript, so
            // they must be the exact bytes sent and received.
            val callerHello = hello(); send(output, callerHello); val administratorHello = read(input)

        // Phase 1 carries the invitation body, a tuple of this device's id, signing key,
        // encryption key and the numbers 3 and 1, and a fresh nonce: three items, matching size 3.
        val request = pair(invitation.id, 1, 3) { writer ->
            writer.bytes(invitation.body); writer.tuple(5); writer.id(identity.deviceId); writer.bytes(identity.signingSpki); writer.bytes(encryptionSpki); writer.uint(3); writer.uint(1); writer.bytes(nonce())
        }
        send(output, request)
            // The transcript covers the request, the administrator's answer and both Hellos. The
            // code shown to the user and both confirmation signatures come from it.
            val transcript = CcspV2PairTranscript.create(request, read(input), callerHello, administratorHello)
            // The next read may wait up to 120 seconds while the administrator's side confirms.
            socket.soTimeout = 120_000
            val accepted = confirm(transcript.code)
        // Phase 3 carries the decision and this device's signature over the transcript
        // confirmation for that decision. It is sent even on decline, so the peer learns the
        // outcome.
        send(output, pair(invitation.id, 3, 2) { writer ->
            writer.uint(if (accepted) 1 else 0)
            writer.bytes(identity.sign(transcript.confirmation(accepted)))
        })
        if (!accepted) throw IOException("Pairing declined")
            // The administrator must answer under the same invitation id with acceptance 1 and a
            // signature over confirmation(true) made with the invitation's key.
            pairReader(read(input), 3, 2).let { (id, reader) ->
                if (id != invitation.id || reader.uint() != 1L) throw IOException("Pairing declined")
                val signature = reader.bytes(72); reader.finish()
                val verifier = Signature.getInstance("SHA256withECDSA"); verifier.initVerify(administratorKey)
                verifier.update(transcript.confirmation(true))
                if (!verifier.verify(signature)) throw IOException("Invalid confirmation signature")
            }
            // Phase 4 announces how many signed rosters follow. The count must be 2 to 1024, which
            // also keeps toInt exact.
            val chain = pairReader(read(input), 4, 1).let { (id, reader) ->
                val count = reader.uint(); reader.finish()
                if (id != invitation.id || count !in 2L..1_024L) throw IOException("Invalid roster chain length")
                // The timeout returns to 5 seconds per roster frame once no user input is awaited.
                socket.soTimeout = 5_000
                val verified = ArrayList<CcspV2SignedRoster>(count.toInt())
                repeat(count.toInt()) {
                    val next = CcspV2SignedRoster.fromFrame(read(input))
                    // The first roster is signed by its own single matching member; each later one must follow the previous.
                    val valid = if (verified.isEmpty()) {
                        // If the signer matches no member or several, singleOrNull yields null and
                        // the == true test fails.
                        next.roster.members.singleOrNull { it.deviceId == next.signer }
                            ?.let { next.verifiesGenesis(it.signingSpki) } == true
                    } else next.verifiesAfter(verified.last().roster)
                    if (!valid) throw IOException("Invalid roster chain signature")
                    verified += next
                }
            // Only the newest roster is checked. It must list the inviter with the very key that
            // the invitation and the TLS channel used.
            if (verified.last().roster.members.none { it.deviceId == invitation.administrator && it.signingSpki.contentEquals(invitation.signingSpki) }) {
                throw IOException("Inviter is not authenticated by the chain")
            }
            // Exactly one entry must match this device's id and both keys. Zero matches or
            // duplicate matches throw.
            verified.last().roster.members.singleOrNull { member ->
                member.deviceId == identity.deviceId &&
                    member.signingSpki.contentEquals(identity.signingSpki) &&
                    member.encryptionSpki.contentEquals(encryptionSpki)
            } ?: throw IOException("Roster did not admit this device")
            if (verified.last().roster.members.none { it.deviceId == invitation.administrator && it.signingSpki.contentEquals(invitation.signingSpki) }) {
                throw IOException("Roster did not retain the confirmed inviter")
            }
            verified
        }
        return chain
        }
    }

    /**
     * Returns true when the peer acknowledges with status 0 and false for status 1. Any other
     * reply raises IOException, and require throws IllegalArgumentException unless the event goes
     * from this device to member.
     */
    fun deliver(event: CcspV2Event, member: CcspV2Member, endpoint: InetSocketAddress): Boolean {
        require(event.senderId == identity.deviceId && event.recipientId == member.deviceId)
        val socket = (identity.tls(member.signingSpki).socketFactory.createSocket() as SSLSocket)
        socket.use {
            socket.enabledProtocols = arrayOf("TLSv1.3"); socket.soTimeout = 5_000
            socket.connect(endpoint, 3_000)
            val tls = socket.sslParameters
            tls.applicationProtocols = arrayOf("ccsp/2"); socket.sslParameters = tls
            socket.startHandshake()
            if (socket.applicationProtocol != "ccsp/2") throw IOException("CCSP ALPN mismatch")
            val input = DataInputStream(socket.inputStream); val output = DataOutputStream(socket.outputStream)
            send(output, hello())
            val peer = CcspV2Wire.Reader(read(input))
            // The third number must be at most 2 and the fourth at least 2. This client sends 2
            // for both.
            if (peer.arraySize(9) != 9 || peer.uint() != 2L || peer.uint() != 1L || peer.uint() > 2L || peer.uint() < 2L) {
                throw IOException("Unsupported peer Hello")
            }
            val features = peer.uint(); val maximum = peer.uint()
            // features must carry both the 1 and 8 bits: this client's 13 passes since 13 and 9 is
            // 9, while 12 fails. maximum is the peer's frame limit.
            if (features !in 1L..15L || (features and 9L) != 9L || maximum !in 1_024L..2_097_152L) throw IOException("Invalid peer Hello")
            val interval = peer.uint()
            // The Hello must come from the member the event is addressed to.
            if (interval !in 10L..120L || peer.id() != member.deviceId || peer.bytes(32).size != 32) {
                throw IOException("Invalid peer Hello")
            }
            peer.finish()
            // Without a stored raw offer, one is built from the event's inline text, and those
            // same bytes are signed.
            val rawOffer = event.rawOffer ?: CcspV2ClipOffer.inlineText(event)
            val eventFrame = CcspCborWriter().apply {
                tuple(4); uint(2); uint(CcspV2ClipOffer.KIND); bytes(rawOffer); bytes(identity.sign(CcspV2ClipOffer.signingBytes(rawOffer)))
            }.finish()
            // An oversized offer is refused before sending: with a maximum of 1024, a 1025-byte
            // frame fails.
            if (eventFrame.size > maximum) throw IOException("Exceeds peer frame limit")
            send(output, eventFrame)
            val result = CcspV2Wire.Reader(read(input))
            // The acknowledgment must echo the event's group, sender and event ids in that order.
            if (result.arraySize(6) != 6 || result.uint() != 2L || result.uint() != 5L || result.id() != event.groupId ||
                result.id() != event.senderId || result.id() != event.eventId
            ) throw IOException("Invalid event acknowledgment")
            val status = result.uint()
            if (status !in 0L..1L) throw IOException("Invalid event result")
            result.finish()
            return status == 0L
        }
    }

    /**
     * Works like deliver but goes through connected. An oversized frame or an out-of-range status
     * raises IllegalArgumentException rather than IOException.
     */
    fun deliverDomain(
        event: CcspV2DomainEvent,
        member: CcspV2Member,
        endpoint: InetSocketAddress
    ): Boolean {
        require(event.senderId == identity.deviceId && event.recipientId == member.deviceId)
        return connected(member, endpoint) { input, output, maximum ->
            val frame = event.frame(identity)
            require(frame.size <= maximum)
            send(output, frame)
            val result = CcspV2Wire.Reader(read(input))
            if (result.arraySize(6) != 6 || result.uint() != 2L || result.uint() != 5L ||
                result.id() != event.groupId || result.id() != event.senderId || result.id() != event.eventId
            ) throw IOException("Invalid domain acknowledgment")
            val status = result.uint()
            result.finish()
            require(status in 0L..1L)
            // Status 1 is a refusal, as in deliver: the caller sends the snapshot again.
            status == 0L
        }
    }

    /**
     * Sends the roster as a five-element tuple tagged 3 and returns right after sending. No
     * acknowledgment is read before the socket closes.
     */
    fun deliverRoster(
        signed: CcspV2SignedRoster,
        member: CcspV2Member,
        endpoint: InetSocketAddress
    ) {
        connected(member, endpoint) { _, output, maximum ->
            val frame = CcspCborWriter().apply {
                tuple(5); uint(2); uint(3)
                bytes(signed.roster.canonical()); id(signed.signer); bytes(signed.signature)
            }.finish()
            require(frame.size <= maximum)
            send(output, frame)
        }
    }

    /**
     * Opens a TLS 1.3 ccsp/2 socket keyed to member's signing key, checks the peer Hello and
     * passes the streams and the peer's frame limit to action. It returns the action's result, and
     * the socket is closed either way.
     */
    private fun <T> connected(
        member: CcspV2Member,
        endpoint: InetSocketAddress,
        action: (DataInputStream, DataOutputStream, Long) -> T
    ): T = (identity.tls(member.signingSpki).socketFactory.createSocket() as SSLSocket).use { socket ->
        socket.enabledProtocols = arrayOf("TLSv1.3"); socket.soTimeout = 5_000
        socket.connect(endpoint, 3_000)
        val tls = socket.sslParameters
        tls.applicationProtocols = arrayOf("ccsp/2"); socket.sslParameters = tls
        socket.startHandshake()
        if (socket.applicationProtocol != "ccsp/2") throw IOException("CCSP ALPN mismatch")
        val input = DataInputStream(socket.inputStream); val output = DataOutputStream(socket.outputStream)
        send(output, hello())
        val peer = CcspV2Wire.Reader(read(input))
        if (peer.arraySize(9) != 9 || peer.uint() != 2L || peer.uint() != 1L || peer.uint() > 2L || peer.uint() < 2L) throw IOException("Unsupported peer Hello")
        val features = peer.uint(); val maximum = peer.uint()
        // This check is looser than deliver's: any features value from 8 to 15 passes, so 12 is
        // accepted here though deliver refuses it.
        if (features !in 8L..15L || maximum !in 1_024L..2_097_152L) throw IOException("Invalid peer Hello")
        val interval = peer.uint()
        if (interval !in 10L..120L || peer.id() != member.deviceId || peer.bytes(32).size != 32) throw IOException("Invalid peer Hello")
        peer.finish()
        action(input, output, maximum)
    }

    /**
     * The same four leading numbers are followed by features 13, a 2_097_152 frame limit and
     * interval 30, all inside the ranges this client demands of peers, then the device id and a
     * fresh nonce.
     */
    private fun hello(): ByteArray = CcspCborWriter().apply {
        tuple(9); uint(2); uint(1); uint(2); uint(2); uint(13); uint(2_097_152); uint(30)
        id(identity.deviceId); bytes(nonce())
    }.finish()
    /**
     * Draws 32 random bytes anew for each Hello and each pairing request.
     */
    private fun nonce() = ByteArray(32).also { SecureRandom().nextBytes(it) }
    /**
     * Builds a pairing frame of 2, 2, the phase, the invitation id and a tuple whose items fields
     * must write, exactly size of them.
     */
    private fun pair(id: UUID, phase: Long, size: Int, fields: (CcspCborWriter) -> Unit) = CcspCborWriter().apply {
        tuple(5); uint(2); uint(2); uint(phase); this.id(id); tuple(size); fields(this)
    }.finish()
    /**
     * Flushing pushes the frame out of the stream buffer before the next blocking read.
     */
    private fun send(output: DataOutputStream, frame: ByteArray) { CcspV2Wire.writeFrame(output, frame); output.flush() }
    private fun read(input: DataInputStream) = CcspV2Wire.readFrame(input)
}
