/*
 * Keeps a persisted device UUID and a signing key in no-backup storage, and builds TLS contexts
 * from that key. The contexts differ only in the predicate that decides which peer fingerprint to
 * accept: one pinned key, any unrevoked roster member, or anyone.
 */
package com.alvarex.ime

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.SSLContext
import kotlin.text.Charsets

/**
 * Long-term v2 identity: a persisted device id and a signing key that also
 * backs the pinned TLS contexts.
 */
class CcspV2Identity(context: Context, namespace: String = "ccsp") {
    val deviceId: UUID = loadDeviceId(context, namespace)
    private val signing = CcspIdentity("$namespace-sign-v2", context.noBackupFilesDir)

    val signingSpki: ByteArray get() = signing.publicKeyEncoding

    fun sign(bytes: ByteArray): ByteArray = signing.sign(bytes)

    fun tls(peerSpki: ByteArray): SSLContext {
        // Lowercase hex SHA-256 of the peer SPKI, so byte 0x0a becomes "0a"; only an equal
        // fingerprint passes.
        val fingerprint = MessageDigest.getInstance("SHA-256").digest(peerSpki)
            .joinToString("") { "%02x".format(it) }
        return signing.tls { it == fingerprint }
    }

    /** Accept any current, unrevoked group member but otherwise pin the peer SPKI. */
    fun groupTls(roster: () -> CcspV2Roster): SSLContext = signing.tls { fingerprint ->
        roster().members.any {
            // roster() is read inside the check, so a new revocation or member applies at the next
            // handshake without rebuilding the context.
            it.deviceId !in roster().revoked &&
                MessageDigest.getInstance("SHA-256").digest(it.signingSpki)
                    .joinToString("") { byte -> "%02x".format(byte) } == fingerprint
        }
    }

    /** Accepts any peer certificate. */
    fun pairingTls(): SSLContext = signing.tls { true }

    companion object {
        /**
         * Locks the companion, so two instances built at once in one process cannot each write a
         * different new id.
         */
        @Synchronized
        private fun loadDeviceId(context: Context, namespace: String): UUID {
            val file = AtomicFile(File(context.noBackupFilesDir, "$namespace-device-v2"))
            val stored = try { file.readFully() } catch (_: FileNotFoundException) { null }
            // A stored id is reused on every later start, and a stored value that is not a UUID
            // makes fromString throw.
            if (stored != null) return UUID.fromString(String(stored, Charsets.US_ASCII))
            val id = UUID.randomUUID()
            file.replace(id.toString().toByteArray(Charsets.US_ASCII))
            return id
        }
    }
}
