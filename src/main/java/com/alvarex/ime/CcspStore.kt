/*
 * Keeps the sync state in memory and on disk. Every change goes through update, which runs the
 * caller's transform, prunes the result with tidy and writes JSON only when the state really
 * differs. Readers use the volatile state without the lock. accept, acknowledge and receiveV2 are
 * update callers that also report an outcome through a local variable set inside the transform.
 */
package com.alvarex.ime

import android.util.AtomicFile
import com.google.gson.Gson
import java.io.File
import java.io.FileNotFoundException
import java.util.UUID

/**
 * The persistent sync state: one CcspState held in memory and saved as JSON in an AtomicFile
 * whenever an update changes it. All changes run under one lock.
 */
class CcspStore(file: File) {
    /**
     * Writes go through replace, so a failed write leaves the previous JSON in place.
     */
    private val file = AtomicFile(file)
    private val gson = Gson()
    /**
     * Assigned only inside the synchronized update and read anywhere; volatile makes each new
     * state visible to readers on other threads.
     */
    @Volatile internal var state: CcspState = load()
        private set

    /**
     * A missing file, unreadable JSON or JSON that parses to null all start from an empty
     * CcspState.
     */
    private fun load(): CcspState = try {
        gson.fromJson(String(file.readFully(), Charsets.UTF_8), CcspState::class.java) ?: CcspState()
    } catch (_: FileNotFoundException) {
        CcspState()
    } catch (_: RuntimeException) {
        CcspState()
    }

    /**
     * Applies transform and the housekeeping (expired deliveries, queue cap, history limits, seen
     * ids); stores and returns the result. If transform throws, nothing changes.
     */
    @Synchronized
    internal fun update(transform: (CcspState) -> CcspState): CcspState {
        // tidy runs on every update, so expiry and caps apply even when the transform itself
        // changed nothing.
        val next = tidy(transform(state), System.currentTimeMillis())
        // An unchanged state skips the disk write; tidy returns its input as is when nothing was
        // pruned, so transforms that return the same state cost no write.
        if (next != state) {
            // The file is written before the field is assigned: if writing throws, memory still
            // holds the old state.
            file.replace(gson.toJson(next).toByteArray(Charsets.UTF_8))
            state = next
        }
        return state
    }

    private fun tidy(state: CcspState, now: Long): CcspState {
        // An event expires once created + TTL has been reached, equality included.
        val expired = state.pending.filter { it.event.created + CcspWire.TTL <= now }
        val live = state.pending - expired.toSet()
        // dropLast keeps everything except the newest QUEUE_LIMIT: with 35 live deliveries the
        // oldest 3 are dropped and reported as QUEUE_LIMIT, and takeLast below keeps the remaining
        // 32.
        val dropped = live.dropLast(QUEUE_LIMIT)
        // One outcome per target of each dropped or expired delivery.
        val outcomes = (dropped.flatMap { d -> d.targets.map { CcspDeliveryStatus(d.event.id, it, now, CcspDeliveryOutcome.QUEUE_LIMIT) } } +
            expired.flatMap { d -> d.targets.map { CcspDeliveryStatus(d.event.id, it, now, CcspDeliveryOutcome.EXPIRED) } })
        // History is newest first (new entries are prepended), so take keeps the most recent 50
        // that are younger than a week.
        val history = state.history.filter { now - it.received < HISTORY_AGE }.take(HISTORY_SIZE)
        val seen = state.v2Seen?.filter { it.expires > now }
        val v2Pending = state.v2Pending?.filter { it.expiresAt > now }
        // Returning the same object when nothing was pruned keeps update's equality check from
        // seeing a change.
        if (outcomes.isEmpty() && history.size == state.history.size && seen?.size == state.v2Seen?.size &&
            v2Pending?.size == state.v2Pending?.size) return state
        return state.copy(
            pending = live.takeLast(QUEUE_LIMIT), history = history, v2Seen = seen, v2Pending = v2Pending,
            outcomes = if (outcomes.isEmpty()) state.outcomes else (outcomes + state.outcomes.orEmpty()).take(OUTCOMES),
        )
    }

    /**
     * 0 rejects (unknown peer or receiving off), 1 is a duplicate that is still acknowledged, 2 is
     * a new event, recorded in the history when keepHistory is set.
     */
    internal fun accept(pin: String, event: CcspEvent, keepHistory: Boolean, allowed: () -> Boolean): Int {
        // Set inside the transform, which runs under the lock before update returns.
        var result = CcspWire.REJECTED
        update { state ->
            val peer = state.peers.firstOrNull { it.pin == pin }
            result = when {
                peer == null || !allowed() -> CcspWire.REJECTED
                // A sequence not above the peer's last one, or an id already in history, counts as
                // a duplicate.
                event.sequence <= peer.sequence || state.history.any { it.event.id == event.id } -> CcspWire.SAVED
                else -> 2
            }
            // Returning the state unchanged means a rejected or duplicate event writes nothing.
            if (result != 2) return@update state
            // The peer's sequence moves up even when history is off, so a later replay is still
            // caught as a duplicate.
            state.copy(
                peers = state.peers.map { if (it.pin == pin) it.copy(sequence = event.sequence) else it },
                history = if (keepHistory) listOf(CcspHistory(pin, event, System.currentTimeMillis())) + state.history else state.history,
            )
        }
        return result
    }

    internal fun acknowledge(eventId: String, pin: String) {
        update { state ->
            if (state.pending.none { it.event.id == eventId && pin in it.targets }) return@update state
            state.copy(
                pending = state.pending.mapNotNull {
                    // The pin leaves the targets; a delivery whose last target acknowledged is
                    // removed entirely.
                    if (it.event.id != eventId) it else it.copy(targets = it.targets - pin).takeIf { d -> d.targets.isNotEmpty() }
                },
                outcomes = (listOf(CcspDeliveryStatus(eventId, pin, System.currentTimeMillis(), CcspDeliveryOutcome.RECEIVED)) +
                    state.outcomes.orEmpty()).take(OUTCOMES),
            )
        }
    }

    /**
     * The V2 counterpart of accept: 0 rejects without an acknowledgement, 1 is a duplicate, 2 is
     * new. Offers whose content is not inline wait in v2RichInbox.
     */
    internal fun receiveV2(
        offer: CcspV2SignedEvent, roster: CcspV2Roster, peer: UUID, local: UUID, retain: Boolean, allowed: () -> Boolean,
    ): Int {
        val now = System.currentTimeMillis()
        val event = offer.event
        // These checks run outside the lock: the sender must be the connected peer and the offer
        // must verify against the roster at the current time.
        if (event.senderId != peer || !offer.verifies(roster, local, now) || !allowed()) return 0
        val seen = CcspV2Seen(event.groupId, event.senderId, event.eventId, event.expiresAt)
        var result = 0
        update { state ->
            if (state.v2Seen.orEmpty().any { it.group == seen.group && it.sender == seen.sender && it.event == seen.event }) {
                result = 1
                return@update state
            }
            result = 2
            // Rich means every representation travels without inline content; such offers wait in
            // the inbox and are never added to history.
            val rich = offer.representations.isNotEmpty() && offer.representations.all { it.inline.isEmpty() }
            state.copy(
                v2Seen = state.v2Seen.orEmpty() + seen,
                v2Contacts = state.v2Contacts.orEmpty() + (peer.toString() to now),
                v2RichInbox = if (rich) state.v2RichInbox.orEmpty() + offer else state.v2RichInbox,
                history = if (retain && !rich) listOf(CcspHistory(peer.toString(),
                    CcspEvent(event.eventId.toString(), event.createdAt, event.payload, event.senderSequence), now,
                    rawOffer = offer.offerBody)) + state.history else state.history,
            )
        }
        return result
    }

    private companion object {
        const val QUEUE_LIMIT = 32
        const val OUTCOMES = 20
        const val HISTORY_SIZE = 50
        const val HISTORY_AGE = 7 * 24 * 3_600_000L
    }
}

/** Writes [bytes] as the file's whole new content; on failure the old content stays. */
internal fun AtomicFile.replace(bytes: ByteArray) {
    // On any exception failWrite discards the partial new file before the exception is rethrown.
    val stream = startWrite()
    try {
        stream.write(bytes)
        finishWrite(stream)
    } catch (e: Exception) {
        failWrite(stream)
        throw e
    }
}
