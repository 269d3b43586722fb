/*
 * Runs the host side of LAN pairing. invite creates a signed one-member roster and group key on
 * first use, then returns a Base64 invitation string; its decoded form is kept as the single
 * pending offer. receive reads the first frame from an open TLS socket. Type 13 asks for a fresh
 * invitation, and type 2 starts a pairing that must match that offer, the peer id and the pinned
 * signing key. After the user confirms the transcript code and the peer returns a valid signature,
 * the member is added in a new roster epoch and the signed chain is sent back. The consent and
 * confirm callbacks each get a future that the host blocks on.
 */
package com.alvarex.ime

import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.NetworkInterface
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLSocket

internal class CcspV2PairHost(
    private val identity: CcspV2Identity,
    private val store: CcspStore,
    private val consent: (String, CompletableFuture<Boolean>) -> Unit,
    private val confirm: (String, String, CompletableFuture<Boolean>) -> Unit,
    private val changed: () -> Unit,
) {
    /**
     * Holds the latest invitation. Each invite call replaces it and a successful pair check clears
     * it, so one invitation admits at most one device.
     */
    private var offer: CcspV2Invitation? = null

    @Synchronized
    fun invite(port: Int): String {
        // Create a single-member group with a fresh group key on first use
        store.update { state ->
            if (state.v2Link != null) return@update state
            val keyGen = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
            val group = keyGen.generateKeyPair()
            // Genesis roster at epoch 1 with the host as sole member (permissions 3, immediate
            // delivery) and sole administrator. It is signed after construction over its signing
            // bytes.
            val roster = CcspV2SignedRoster(
                CcspV2Roster(UUID.randomUUID(), 1, ByteArray(32), listOf(CcspV2Member(identity.deviceId, identity.signingSpki, group.public.encoded, 3, CcspRecipient.IMMEDIATE)), setOf(identity.deviceId), emptySet()), identity.deviceId, byteArrayOf()
            ).let { it.copy(signature = identity.sign(it.signingBytes())) }
            check(roster.verifiesGenesis(identity.signingSpki))
            state.copy(v2Link = CcspV2Link(roster.roster, identity.deviceId, "", 0, group.public.encoded, group.private.encoded, chain = listOf(roster)))
        }
        // Keeps at most eight addresses from interfaces that are up and not loopback, and drops
        // loopback, link-local and multicast addresses.
        val addresses = Collections.list(NetworkInterface.getNetworkInterfaces()).filter { it.isUp && !it.isLoopback }.flatMap { Collections.list(it.inetAddresses) }
            .filter { !it.isLoopbackAddress && !it.isLinkLocalAddress && !it.isMulticastAddress }.take(8)
        check(addresses.isNotEmpty()) { "No local network address" }
        // Invitation: version, id, device, signing key, nonce, expiry and reachable addresses
        val invitation = CcspCborWriter().run {
            tuple(7); uint(2); id(UUID.randomUUID()); id(identity.deviceId); bytes(identity.signingSpki)
            // Expiry is 120000 ms, two minutes, after the current time.
            val nonce = ByteArray(32); SecureRandom().nextBytes(nonce); bytes(nonce); uint(System.currentTimeMillis() + 120_000L)
            // offer is decoded from the exact bytes written, so the peer's echoed body is later
            // compared byte for byte.
            tuple(addresses.size); addresses.forEach { tuple(2); bytes(it.address); uint(port.toLong()) }; finish().also { offer = CcspV2Invitation.decode(it) }
        }
        return "CCSP-LAN/2/" + Base64.getUrlEncoder().withoutPadding().encodeToString(invitation)
    }

    fun receive(socket: SSLSocket, first: ByteArray, localHello: ByteArray, remoteHello: ByteArray, peer: UUID, pin: ByteArray, port: Int, active: () -> Boolean): Boolean {
        // The first frame must be a five-element array whose first value is 2.
        val firstReader = CcspV2Wire.Reader(first).apply { arraySize(5); check(uint() == 2L) }
        val type = firstReader.uint()
        // false tells the caller this frame is not handled here.
        if (type != 2L && type != 13L) return false
        val input = DataInputStream(socket.inputStream); val output = DataOutputStream(socket.outputStream)
        // Request for a new invitation, answered with an invitation string or an empty one
        if (type == 13L) {
            val pending = firstReader.id(); val name = firstReader.text(64)
            // The request must carry the nil UUID and a non-blank name without control characters.
            firstReader.finish(); check(pending == UUID(0, 0) && name.isNotBlank() && name.all { !it.isISOControl() })
            val decision = CompletableFuture<Boolean>(); consent(name, decision)
            // The wait is at most 24 seconds, and on timeout get throws instead of declining.
            // Approval also requires active(). Calling invite replaces any pending offer.
            val approved = decision.get(24L, TimeUnit.SECONDS) && active()
            send(output, CcspCborWriter().run { tuple(3); uint(2); uint(14); text(if (approved) invite(port) else ""); finish() })
            return true
        }
        val (id, reader) = pairReader(first, 1, 3)
        val offerBody = reader.bytes(2048)
        val metadata = reader.arraySize(5); check(metadata == 5)
        // Recipient code 1 maps to IMMEDIATE and 2 to INBOX; any other value aborts.
        val member = CcspV2Member(reader.id(), reader.bytes(128), reader.bytes(128), reader.uint().toInt(), reader.uint().let { if (it == 1L) CcspRecipient.IMMEDIATE else if (it == 2L) CcspRecipient.INBOX else throw IllegalStateException("Invalid recipient") })
        val memberNonce = reader.bytes(32); check(memberNonce.size == 32); reader.finish()
        synchronized(this) {
            // Under the lock, the request must match the pending offer's id and body before
            // expiry. It must also name the given peer and pinned key and carry a parseable EC key
            // and permissions from 0 to 3. The offer is then cleared so it cannot be used twice.
            val stored = checkNotNull(offer); check(active() && stored.id == id && stored.body.contentEquals(offerBody) && stored.expiresAt > System.currentTimeMillis() && member.deviceId == peer && member.signingSpki.contentEquals(pin) && ecKey(member.encryptionSpki) != null && member.permissions in 0..3)
            offer = null
        }
        val acceptFrame = pair(id, 2, 1) { val nonce = ByteArray(32); SecureRandom().nextBytes(nonce); bytes(nonce) }
        // The transcript binds the request, the accept frame and both hellos, so both sides derive
        // the same code.
        val transcript = CcspV2PairTranscript.create(first, acceptFrame, remoteHello, localHello)
        send(output, acceptFrame)
        // The read timeout is raised to 120 seconds to cover the 100-second confirmation wait.
        socket.soTimeout = 120_000
        val decision = CompletableFuture<Boolean>(); confirm("New device", transcript.code, decision)
        val approved = decision.get(100L, TimeUnit.SECONDS) && active()
        // The signed outcome is sent even on decline so the peer learns the result; the check
        // below then throws.
        send(output, pair(id, 3, 2) { uint(if (approved) 1 else 0); bytes(identity.sign(transcript.confirmation(approved))) })
        check(approved) { "Pairing declined" }
        val joined = pairReader(CcspV2Wire.readFrame(input), 3, 2); check(joined.first == id); check(joined.second.uint() == 1L)
        val signature = joined.second.bytes(72); joined.second.finish()
        // The peer must sign the approved confirmation with the pinned key.
        check(Signature.getInstance("SHA256withECDSA").apply { initVerify(checkNotNull(ecKey(pin))); update(transcript.confirmation(true)) }.verify(signature)) { "Invalid pairing confirmation" }
        var chain = emptyList<CcspV2SignedRoster>()
        // Add the new member to the roster and move pending events to the new epoch
        store.update { state ->
            check(active()) { "Pairing page closed" }
            val link = checkNotNull(state.v2Link)
            // The member conditions are rechecked inside the update: the peer is neither a member
            // nor revoked, and the host is still a member.
            check(link.roster.members.none { it.deviceId == peer } && peer !in link.roster.revoked && link.roster.members.any { it.deviceId == identity.deviceId })
            val grown = link.roster.members + member
            // The epoch rises with an overflow check, for example from 1 to 2, and is chained to
            // the previous digest. Every member becomes an administrator.
            val roster = link.roster.copy(epoch = Math.addExact(link.roster.epoch, 1), previousDigest = link.roster.digest(), members = grown, administrators = grown.mapTo(linkedSetOf()) { it.deviceId })
            val signed = CcspV2SignedRoster(roster, identity.deviceId, byteArrayOf()).let { it.copy(signature = identity.sign(it.signingBytes())) }
            check(signed.verifiesAfter(link.roster)); chain = (link.chain ?: emptyList()) + signed
            // Pending offers are restamped with the new epoch, and their raw bodies are re-encoded
            // to match.
            state.copy(v2Link = link.copy(roster = roster, chain = chain), v2Pending = state.v2Pending?.map { offer -> offer.copy(rosterEpoch = roster.epoch).let { it.copy(rawOffer = offer.rawOffer?.let { raw -> CcspV2ClipOffer.encode(it, CcspV2ClipOffer.parseBodyRepresentations(raw)) }) } })
        }
        // The chain length goes first so the peer knows how many roster frames follow.
        send(output, pair(id, 4, 1) { uint(chain.size.toLong()) })
        chain.forEach { signed ->
            send(output, CcspCborWriter().run { tuple(5); uint(2); uint(3); bytes(signed.roster.canonical()); id(signed.signer); bytes(signed.signature); finish() })
        }
        changed(); return true
    }

    private fun send(socket: DataOutputStream, frame: ByteArray) { CcspV2Wire.writeFrame(socket, frame); socket.flush() }
    /**
     * A pair frame holds version 2, type 2, the phase and the id, then a tuple of size items. body
     * must write exactly that many.
     */
    private fun pair(id: UUID, phase: Long, size: Int, body: CcspCborWriter.() -> Unit): ByteArray =
        CcspCborWriter().run { tuple(5); uint(2); uint(2); uint(phase); id(id); tuple(size); body(); finish() }
}
