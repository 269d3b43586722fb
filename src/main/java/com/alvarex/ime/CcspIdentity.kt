/*
 * Loads or creates one EC P-256 key pair stored in dir under the alias, builds a self-signed
 * certificate over its public key, and lends both to TLS through an SSLContext. The constructor
 * fills key and publicKeyEncoding first and only then builds the certificate; pin is derived from
 * publicKeyEncoding afterwards. A peer is judged only by the SHA-256 of the public key in the
 * first certificate it presents, and the caller's trust function makes the decision. The
 * companion's tag and code hash pins into values that both devices can compute on their own.
 */
package com.alvarex.ime

import android.util.AtomicFile
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Principal
import java.security.PrivateKey
import java.security.Signature
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.X509ExtendedKeyManager
import javax.net.ssl.X509ExtendedTrustManager

/**
 * A device key (EC P-256) kept under its alias in dir, with a self-signed certificate for it, so
 * that TLS peers are pinned by the SHA-256 of their public key (the pin).
 */
class CcspIdentity(alias: String, dir: File) {
    /**
     * Decoded from the PKCS#8 bytes in the key file; it signs the certificate and answers TLS key
     * requests.
     */
    private val key: PrivateKey
    /**
     * The X.509 SubjectPublicKeyInfo encoding, re-encoded through KeyFactory; the certificate
     * embeds it and pin hashes it, so a peer's fingerprint of this certificate equals this pin.
     */
    val publicKeyEncoding: ByteArray
    private val certificate: X509Certificate

    init {
        val file = AtomicFile(File(dir, "$alias.key"))
        // Only a missing file leads to a new key; any stored content is read with the layout
        // written below.
        val stored = try { file.readFully() } catch (_: FileNotFoundException) { null }
        val (private, public) = stored?.let {
            DataInputStream(ByteArrayInputStream(it)).run {
                // File layout: an int length and the private key bytes, then an int length and the
                // public key bytes, in that order.
                ByteArray(readInt()).also(::readFully) to ByteArray(readInt()).also(::readFully)
            }
        } ?: KeyPairGenerator.getInstance("EC").run {
            initialize(ECGenParameterSpec("secp256r1"))
            val pair = generateKeyPair()
            val bytes = ByteArrayOutputStream()
            DataOutputStream(bytes).run {
                writeInt(pair.private.encoded.size); write(pair.private.encoded)
                writeInt(pair.public.encoded.size); write(pair.public.encoded)
            }
            dir.mkdirs()
            file.replace(bytes.toByteArray())
            // A new key is taken straight from the generated pair, but both paths go through
            // KeyFactory below and end the same way.
            pair.private.encoded to pair.public.encoded
        }
        val factory = KeyFactory.getInstance("EC")
        key = factory.generatePrivate(PKCS8EncodedKeySpec(private))
        publicKeyEncoding = factory.generatePublic(X509EncodedKeySpec(public)).encoded
        // Must run after key and publicKeyEncoding are set, because selfSigned signs with key and
        // embeds publicKeyEncoding.
        certificate = selfSigned()
    }

    /**
     * Declared after the init block, so its initialiser runs after publicKeyEncoding is set; moved
     * above init, it would read the field before assignment.
     */
    val pin: String = hex(sha256(publicKeyEncoding))

    /**
     * ECDSA over SHA-256 with the device key; the certificate stores the resulting signature bytes
     * unchanged.
     */
    fun sign(bytes: ByteArray): ByteArray =
        Signature.getInstance("SHA256withECDSA").run { initSign(key); update(bytes); sign() }

    /** A TLS context that presents this key and accepts a peer whose pin passes trust. */
    fun tls(trust: (String) -> Boolean): SSLContext = SSLContext.getInstance("TLS").apply {
        // One key manager and one trust manager; the null leaves the random source to the default.
        init(arrayOf(Keys()), arrayOf(Trust(trust)), null)
    }

    // DER of a version 3 certificate, issuer = subject = CN=ccsp, signed with ecdsa-with-SHA256.
    private fun selfSigned(): X509Certificate {
        // The signature algorithm identifier, used twice: inside the signed part and again beside
        // the signature.
        val algorithm = der(0x30, der(0x06, byteArrayOf(0x2a, 0x86.toByte(), 0x48, 0xce.toByte(), 0x3d, 0x04, 0x03, 0x02)))
        // One name serves as both issuer and subject.
        val name = der(0x30, der(0x31, der(0x30, der(0x06, byteArrayOf(0x55, 0x04, 0x03)) + der(0x0c, "ccsp".toByteArray()))))
        val validity = der(0x30, der(0x17, "000101000000Z".toByteArray()) + der(0x18, "99991231235959Z".toByteArray()))
        // Fields in X.509 order: explicit version, serial number, signature algorithm, issuer,
        // validity, subject, public key info.
        val tbs = der(0x30, der(0xa0, der(0x02, byteArrayOf(2))) + der(0x02, byteArrayOf(1)) + algorithm + name + validity +
            name + publicKeyEncoding)
        // The signature covers exactly the tbs bytes; the leading zero of the bit string says no
        // bits are unused.
        val cert = der(0x30, tbs + algorithm + der(0x03, byteArrayOf(0) + sign(tbs)))
        // Parsing the bytes through CertificateFactory yields the X509Certificate object that the
        // key manager hands to TLS.
        return CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(cert)) as X509Certificate
    }

    /**
     * Prefixes the tag and a DER length: a single byte below 128, otherwise a length-of-length
     * byte; a 200-byte body gets 0x81 0xC8, a 300-byte body 0x82 0x01 0x2C.
     */
    private fun der(tag: Int, body: ByteArray): ByteArray {
        val size = body.size
        val length = when {
            size < 0x80 -> byteArrayOf(size.toByte())
            size < 0x100 -> byteArrayOf(0x81.toByte(), size.toByte())
            else -> byteArrayOf(0x82.toByte(), (size shr 8).toByte(), size.toByte())
        }
        return byteArrayOf(tag.toByte()) + length + body
    }

    /**
     * Answers every alias question with the one alias and every chain or key request with this
     * identity, whatever key type, issuers or connection are passed, so one identity acts as
     * client and as server.
     */
    private inner class Keys : X509ExtendedKeyManager() {
        override fun getClientAliases(type: String?, issuers: Array<out Principal>?) = arrayOf(ALIAS)
        override fun chooseClientAlias(type: Array<out String>?, issuers: Array<out Principal>?, socket: Socket?) = ALIAS
        override fun getServerAliases(type: String?, issuers: Array<out Principal>?) = arrayOf(ALIAS)
        override fun chooseServerAlias(type: String?, issuers: Array<out Principal>?, socket: Socket?) = ALIAS
        override fun chooseEngineClientAlias(type: Array<out String>?, issuers: Array<out Principal>?, engine: SSLEngine?) = ALIAS
        override fun chooseEngineServerAlias(type: String?, issuers: Array<out Principal>?, engine: SSLEngine?) = ALIAS
        override fun getCertificateChain(alias: String?) = arrayOf(certificate)
        override fun getPrivateKey(alias: String?) = key
    }

    /**
     * All six checks, client or server, run the same test on the first certificate only; a null or
     * empty chain fails.
     */
    private class Trust(private val trust: (String) -> Boolean) : X509ExtendedTrustManager() {
        private fun check(chain: Array<out X509Certificate>?) {
            val first = chain?.firstOrNull() ?: throw CertificateException("No certificate")
            // fingerprint hashes the certificate's public key the same way pin is built, so trust
            // receives the peer's pin.
            if (!trust(fingerprint(first))) throw CertificateException("Unknown device")
        }
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, type: String?) = check(chain)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, type: String?) = check(chain)
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, type: String?, socket: Socket?) = check(chain)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, type: String?, socket: Socket?) = check(chain)
        override fun checkClientTrusted(chain: Array<out X509Certificate>?, type: String?, engine: SSLEngine?) = check(chain)
        override fun checkServerTrusted(chain: Array<out X509Certificate>?, type: String?, engine: SSLEngine?) = check(chain)
        /**
         * No issuers are suggested to the peer.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
    }

    /**
     * code reads the first four hash bytes as an unsigned big-endian number and keeps it modulo
     * 1,000,000, zero-padded to six digits: bytes 00 00 01 00 give 256, shown as 000256.
     */
    companion object {
        private const val ALIAS = "ccsp"
        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes)
        /**
         * Two lowercase hex digits per byte, so a SHA-256 hash gives 64 characters, of which tag
         * keeps the first 32.
         */
        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

        /** Binds a service name to a pin: only a peer that knows the pin recognises the tag. */
        fun tag(serviceName: String, pin: String): String = hex(sha256("$pin/$serviceName".toByteArray())).take(32)

        /** The six digits both sides show while pairing; the same arguments give the same code. */
        fun code(inviterPin: String, joinerPin: String, token: String): String =
            "%06d".format(sha256("$inviterPin/$joinerPin/$token".toByteArray()).take(4)
                .fold(0L) { acc, b -> acc shl 8 or (b.toLong() and 0xff) } % 1_000_000)

        /**
         * Compared against pins, so both must hash the same SubjectPublicKeyInfo encoding.
         */
        fun fingerprint(cert: X509Certificate): String = hex(sha256(cert.publicKey.encoded))
    }
}
