/*
 * Parses v2 invitation codes into an id, administrator, signing key, expiry and endpoints. parse
 * strips the prefix, decodes Base64 and checks expiry. decode reads the binary body field by field
 * and rejects any deviation.
 */
package com.alvarex.ime

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.ArrayList
import java.util.Base64
import java.util.UUID

/**
 * An invitation carried as PREFIX followed by unpadded URL-safe Base64 of the
 * encoded body.
 */
class CcspV2Invitation private constructor(
    val id: UUID,
    val administrator: UUID,
    val signingSpki: ByteArray,
    val expiresAt: Long,
    val endpoints: List<InetSocketAddress>,
    val body: ByteArray,
) {
    /**
     * Narrows to one endpoint but keeps the original body, so body still encodes the full endpoint
     * list.
     */
    fun routedThrough(endpoint: InetSocketAddress): CcspV2Invitation =
        CcspV2Invitation(id, administrator, signingSpki, expiresAt, listOf(endpoint), body)

    companion object {
        const val PREFIX = "CCSP-LAN/2/"

        fun parse(code: String, now: Long): CcspV2Invitation {
            requireWire(code.startsWith(PREFIX) && code.length <= 2048)
            val encoded = code.substring(PREFIX.length)
            val body = try { Base64.getUrlDecoder().decode(encoded) } catch (_: IllegalArgumentException) { throw IOException("Invalid invitation encoding") }
            // Re-encoding must reproduce the input exactly, so padded or otherwise non-canonical
            // Base64 is rejected.
            requireWire(Base64.getUrlEncoder().withoutPadding().encodeToString(body) == encoded)
            // Expiry is exclusive, so now equal to expiresAt fails.
            return decode(body).also { requireWire(now < it.expiresAt) }
        }

        fun decode(body: ByteArray): CcspV2Invitation {
            val reader = CcspV2Wire.Reader(body)
            // The seven elements are version 2, id, administrator, signing key, a 32-byte field,
            // expiry and endpoints.
            requireWire(reader.arraySize(7) == 7 && reader.uint() == 2L)
            val id = reader.id()
            val admin = reader.id()
            val signing = reader.bytes(128)
            // The 32-byte field is size-checked but not kept.
            requireWire(ecKey(signing) != null && reader.bytes(32).size == 32)
            val expires = reader.uint()
            val endpointCount = reader.arraySize(8)
            val endpoints = ArrayList<InetSocketAddress>(endpointCount)
            repeat(endpointCount) {
                requireWire(reader.arraySize(2) == 2)
                val addr = reader.bytes(16)
                val port = reader.uint()
                // Four or sixteen bytes means IPv4 or IPv6, so getByAddress does no name lookup.
                requireWire((addr.size == 4 || addr.size == 16) && port in 1..65_535)
                endpoints += InetSocketAddress(InetAddress.getByAddress(addr), port.toInt())
            }
            requireWire(endpoints.isNotEmpty())
            reader.finish()
            // Copying detaches the stored body from the caller's array.
            return CcspV2Invitation(id, admin, signing, expires, endpoints, body.copyOf())
        }
    }
}
