/*
 * Encodes and strictly parses a CBOR rich clip offer: an event header followed by typed
 * representations, each with size, SHA-256 digest, thumbnail, file tree and optional inline bytes.
 * parse reads fields through CcspV2Wire.Reader, checks each field and the links between them, and
 * throws IOException on the first failure. It then re-encodes the result with encode and requires
 * byte equality, so both methods must write and read fields in the same order.
 */
package com.alvarex.ime

import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest

object CcspRichClip {

	const val TEXT = "text/plain;charset=utf-8"
	const val FILES = "application/x-alvarex-files"
	/**
	 * 2^31 bytes; it bounds each representation, each tree entry, each tree's summed sizes and the
	 * sum over all representations.
	 */
	const val MAX_SIZE = 2_147_483_648L
	val PNG = byteArrayOf()

	fun hash(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

	// Orders paths by their unsigned UTF-8 bytes
	fun comparePaths(left: String, right: String): Int {
		val leftBytes = left.toByteArray(Charsets.UTF_8)
		val rightBytes = right.toByteArray(Charsets.UTF_8)
		for (i in 0 until minOf(leftBytes.size, rightBytes.size)) {
			// Masking makes bytes unsigned: 0xC3 is -61 as a Byte but 195 here, so it sorts after
			// 'z' (122).
			val diff = (leftBytes[i].toInt() and 0xff) - (rightBytes[i].toInt() and 0xff)
			if (diff != 0) return diff
		}
		return leftBytes.size - rightBytes.size
	}

	fun safePath(path: String): Boolean {
		// Matches the 4,096 limit parse passes when reading a path.
		if (path.toByteArray(Charsets.UTF_8).size > 4_096) return false
		val forbidden = setOf("", "", "", "", "", "")
		return path.split(*charArrayOf()).all {
			val stem = it.substringBefore('.').trimEnd(*charArrayOf())
			val upper = stem.uppercase()
			it.isNotEmpty() && it != "." && it != ".." && !it.endsWith('.') && !it.endsWith(' ') &&
				upper !in forbidden && !Regex("").matches(upper) &&
				it.none { c -> c.code < 32 || c.code == 127 || c in "" }
		}
	}

	/**
	 * The event payload is not written; parse restores it separately from the decoded text.
	 */
	fun encode(event: CcspV2Event, representations: List<CcspRichRepresentation>): ByteArray {
		val cbor = CcspCborWriter()
		cbor.tuple(10)
		cbor.uint(2L)
		cbor.id(event.eventId); cbor.id(event.groupId); cbor.id(event.senderId); cbor.id(event.recipientId)
		cbor.uint(event.rosterEpoch); cbor.uint(event.senderSequence); cbor.uint(event.createdAt); cbor.uint(event.expiresAt)
		cbor.tuple(representations.size)
		representations.forEach { item ->
			cbor.tuple(6); cbor.text(item.mime); cbor.uint(item.size); cbor.bytes(item.digest); cbor.bytes(item.thumbnail)
			cbor.tuple(item.tree.size)
			item.tree.forEach { entry ->
				cbor.tuple(5); cbor.text(entry.path); cbor.uint(if (entry.directory) 1 else 0); cbor.uint(entry.size)
				cbor.uint(entry.modified); cbor.bytes(entry.digest)
			}
			cbor.bytes(item.inline)
		}
		return cbor.finish()
	}

	private fun checkWire(condition: Boolean) { if (!condition) throw IOException("Invalid ClipOffer") }

	/**
	 * The returned event's payload holds the decoded inline plain text, or stays empty when none
	 * is inlined.
	 */
	fun parse(body: ByteArray): Pair<CcspV2Event, List<CcspRichRepresentation>> {
		val input = CcspV2Wire.Reader(body)
		checkWire(input.arraySize(10) == 10 && input.uint() == 2L)
		val event = CcspV2Event(
			input.id(), input.id(), input.id(), input.id(), input.uint(), input.uint(),
			input.uint(), input.uint(), ""
		)
		checkWire(event.rosterEpoch > 0 && event.senderSequence > 0 && event.eligibleAt(event.createdAt, CcspRecipient.INBOX))
		val count = input.arraySize(16); checkWire(count > 0)
		val seen = HashSet<String>()
		val list = ArrayList<CcspRichRepresentation>(count)
		// next is the previous path, giving strict ordering inside one tree. total sums declared
		// sizes, and embedded sums inline byte counts.
		var next = ""; var total = 0L; var embedded = 0L; var plain = ""
		repeat(count) {
			checkWire(input.arraySize(6) == 6)
			val mime = input.text(256)
			// seen.add rejects a second representation with the same mime type.
			checkWire(mime in setOf(TEXT, "text/html", "", "image/png", "text/uri-list", FILES) && seen.add(mime))
			val size = input.uint(); val digest = input.bytes(32); val thumb = input.bytes(64 shl 10)
			checkWire(size <= MAX_SIZE && digest.size == 32 && (thumb.isEmpty() || thumb.take(8).toByteArray().contentEquals(PNG)))
			val entryCount = input.arraySize(4_096); val used = HashSet<String>()
			val tree = ArrayList<CcspRichTreeItem>(entryCount)
			var folded = 0L
			repeat(entryCount) {
				checkWire(input.arraySize(5) == 5)
				val path = input.text(4_096); val directory = input.uint(); val bytes = input.uint()
				val modified = input.uint(); val itemDigest = input.bytes(32)
				// The first path is compared with the empty string, which any non-empty path
				// exceeds. Lowercased keys reject "A" after "a". Directories need size 0 and no
				// digest, and files need a 32-byte digest.
				checkWire(safePath(path) && comparePaths(path, next) > 0 && used.add(path.lowercase()) &&
					bytes <= MAX_SIZE && if (directory == 1L) bytes == 0L && itemDigest.isEmpty() else directory == 0L && itemDigest.size == 32)
				folded += bytes; checkWire(folded <= MAX_SIZE)
				tree += CcspRichTreeItem(path, directory == 1L, bytes, modified, itemDigest)
				next = path
			}
			// A files tree must sum to size; for example, files of 3 and 5 bytes need size 8.
			// Other types need no tree and a positive size.
			checkWire(if (mime == FILES) entryCount > 0 && folded == size else entryCount == 0 && size > 0)
			val byPath = tree.associateBy { it.path.lowercase() }
			// Every ancestor listed in the tree must be a directory with the same case, so "Docs"
			// fails for "docs/a.txt".
			tree.forEach { item ->
				val parts = item.path.split(*charArrayOf())
				for (cut in 1 until parts.size) {
					parts.take(cut).joinToString("/").let { parent ->
						byPath[parent.lowercase()]?.let { checkWire(it.directory && it.path == parent) }
					}
				}
			}
			val inline = input.bytes(CcspV2ClipOffer.INLINE_LIMIT)
			checkWire(inline.isEmpty() || inline.size.toLong() == size && hash(inline).contentEquals(digest))
			// A tree of only directories has size 0, so its digest must be the hash of empty
			// input.
			if (inline.isNotEmpty() || size == 0L) {
				checkWire(hash(inline).contentEquals(digest))
				var offset = 0
				// Inline file content is the files' bytes joined in tree order, and each slice
				// must hash to its entry's digest.
				tree.filterNot { it.directory }.forEach { item ->
					val end = offset + item.size.toInt()
					// end >= offset rejects a wrapped Int from a large size.
					checkWire(end >= offset && end <= inline.size && hash(inline.copyOfRange(offset, end)).contentEquals(item.digest))
					offset = end
				}
				if (mime == "image/png") checkWire(inline.take(8).toByteArray().contentEquals(PNG))
				if (mime == TEXT) {
					plain = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(inline)).toString()
					checkWire(CcspV2ClipOffer.validText(plain))
				}
			}
			total += size; embedded += inline.size.toLong(); checkWire(total <= MAX_SIZE)
			list += CcspRichRepresentation(mime, size, digest, thumb, tree, inline)
			next = ""
		}
		// If the summed size fits INLINE_LIMIT, all of it must be inlined; otherwise nothing may
		// be.
		input.finish(); checkWire(if (total <= CcspV2ClipOffer.INLINE_LIMIT) embedded == total else embedded == 0L)
		val parsed = event.copy(payload = plain)
		// Only the canonical encoding of the offer is accepted
		checkWire(encode(parsed, list).contentEquals(body))
		return parsed to list
	}
}
