package com.pelriren.wallet.ui.tai.wire

/**
 * One per siding. Holds the handshake state that [Session] does not.
 *
 * An initiator [dial]s (sends msg1) and [complete]s with msg2; a responder [respond]s to msg1
 * and keeps the resulting session pending until a frame for its sid opens. The first pending
 * sid that opens a frame becomes live; frames for unknown sids are discarded. Outstanding dials
 * and pending sessions expire after 60 time units, and at most two of each are kept; a third
 * drops the oldest.
 */
class SessionManager(
    /** The siding's nonce direction, fixed at construction. */
    val role: SessionRole,
    private val handshakes: SessionHandshakeFactory,
) {
    /**
     * Every path that replaces this wipes the session it replaces, except adoptLive re-adopting
     * the same one.
     */
    var live: Session? = null
        private set
    /**
     * Each pair holds the `now` value at creation, in the caller's time units.
     */
    private val pending = mutableListOf<Pair<Session, Long>>()
    private val dials = mutableListOf<Pair<SessionHandshake, Long>>()

    /** The sid of the live session, or null if none. */
    val liveSid: String? get() = live?.sid
    val pendingSids: List<String>
        get() = pending.map { it.first.sid }

    /**
     * Opens a streamed receive pass on the live session. The caller must close it with
     * [endStreamedReceive] on every exit path. No-op without a live session.
     */
    fun beginStreamedReceive() {
        live?.beginStreamedReceive()
    }

    /** Closes the pass opened by [beginStreamedReceive]. */
    fun endStreamedReceive(store: SessionStore) {
        live?.endStreamedReceive(store)
    }

    val liveRecvBudget: Long?
        get() = live?.recvBudgetRemaining

    /**
     * Pending sessions that can prove key possession without becoming the live session.
     */
    internal fun pendingSessionsForProof(): List<Session> = pending.map { it.first }

    /** Installs [session] as live, wiping any other live session. */
    fun adoptLive(session: Session) {
        // This is an identity check, so adopting the current live session again does not wipe it.
        if (live !== session) live?.wipe()
        live = session
    }

    /** Wipes and drops the live session, all pending sessions and all outstanding dials. */
    fun reset() {
        live?.wipe()
        live = null
        pending.forEach { it.first.wipe() }
        pending.clear()
        dials.forEach { it.first.wipe() }
        dials.clear()
    }

    private fun prune(now: Long) {
        // A stamp later than now, as when the clock steps back, never expires. Stamped 100, the
        // entry is kept at 159 and wiped at 160.
        pending.removeAll { (it.second <= now && now - it.second >= SessionWire.HALF_OPEN_TTL_SECS).also { expired -> if (expired) it.first.wipe() } }
        dials.removeAll { (it.second <= now && now - it.second >= SessionWire.HALF_OPEN_TTL_SECS).also { expired -> if (expired) it.first.wipe() } }
    }

    // ── dial ─────────────────────────────────────────────────────────────────

    /** Starts an initiator handshake and returns msg1. */
    suspend fun dial(now: Long): ByteArray {
        prune(now)
        // Custody and Primitive pass through unchanged. Any other failure becomes Handshake, so no
        // step detail leaks.
        val hs = try {
            handshakes.initiator()
        } catch (e: SessionError.Custody) {
            throw e
        } catch (e: SessionError.Primitive) {
            throw e
        } catch (e: Exception) {
            throw SessionError.Handshake
        }
        val msg1 = try {
            hs.writeMessage()
        } catch (e: SessionError.Custody) {
            throw e
        } catch (e: SessionError.Primitive) {
            throw e
        } catch (e: Exception) {
            throw SessionError.Handshake
        }
        // Keeps at most two: the oldest, at index 0, is wiped before the new dial joins.
        while (dials.size >= SessionWire.HALF_OPEN_MAX) dials.removeAt(0).first.wipe()
        dials.add(hs to now)
        return msg1
    }

    /**
     * Completes the newest outstanding dial that accepts [msg2], installs its session as live
     * and returns the payload carried in msg2.
     */
    @Throws(SessionError.Handshake::class, SessionError.Primitive::class)
    fun complete(msg2: ByteArray, now: Long): ByteArray {
        prune(now)
        while (dials.isNotEmpty()) {
            // Newest first. Each dial is removed before it is tried, so one that rejects msg2 is
            // wiped and never retried.
            val hs = dials.removeAt(dials.size - 1).first
            val pulse = try {
                hs.readMessage(msg2)
            } catch (e: SessionError.Primitive) {
                hs.wipe()
                throw e
            } catch (_: Exception) {
                hs.wipe()
                continue
            }
            if (!hs.isComplete()) { hs.wipe(); continue }
            val transport = try { hs.split() } catch (_: Exception) { hs.wipe(); continue }
            live?.wipe()
            live = Session.fromTransport(transport, role, now)
            // The transport is wiped only after fromTransport has read it.
            transport.wipe()
            hs.wipe()
            // Only one dial can own this msg2, so every remaining one is dropped.
            dials.forEach { it.first.wipe() }
            dials.clear()
            return pulse
        }
        // Reached when no dial accepted msg2, including when none were outstanding.
        throw SessionError.Handshake
    }

    // ── respond ──────────────────────────────────────────────────────────────

    /**
     * Answers [msg1] as responder with [msg2Payload] sealed in msg2, and keeps the resulting
     * session pending until a frame for its sid opens. The payload is part of the Noise
     * transcript, so it is passed through rather than hardcoded.
     */
    @Throws(SessionError.Custody::class, SessionError.Handshake::class, SessionError.Primitive::class)
    suspend fun respond(msg1: ByteArray, msg2Payload: ByteArray = ByteArray(0), now: Long): ByteArray {
        prune(now)
        val hs = try {
            handshakes.responder()
        } catch (e: SessionError.Custody) {
            throw e
        } catch (e: SessionError.Primitive) {
            throw e
        } catch (e: Exception) {
            throw SessionError.Handshake
        }
        val msg2: ByteArray
        val transport: SessionTransport
        try {
            hs.readMessage(msg1)
            msg2 = hs.writeMessage(msg2Payload)
            // split requires completion, so this check comes first.
            if (!hs.isComplete()) throw SessionError.Handshake
            transport = hs.split()
        } catch (e: SessionError.Custody) {
            throw e
        } catch (e: SessionError.Primitive) {
            throw e
        } catch (e: Exception) {
            throw SessionError.Handshake
        } finally {
            // Runs on success and failure alike. The split transport is wiped separately below.
            hs.wipe()
        }
        val s = Session.fromTransport(transport, role, now)
        transport.wipe()
        while (pending.size >= SessionWire.HALF_OPEN_MAX) pending.removeAt(0).first.wipe()
        pending.add(s to now)
        return msg2
    }

    // ── steady state ──────────────────────────────────────────────────────────

    /** Tries the live session, then the pending ones; pins a pending sid that opens. */
    fun onFrame(frame: Frame, now: Long, store: SessionStore): SessionOpen {
        prune(now)
        // A live sid match returns its result even when discarded. Pending sessions with that sid
        // are then never tried.
        live?.let { if (it.sid == frame.sid) return it.open(frame, store) }
        val idx = pending.indexOfFirst { it.first.sid == frame.sid }
        if (idx >= 0) {
            val open = pending[idx].first.open(frame, store)
            // Only an accepted frame promotes. A discarded frame leaves the pending entry in place
            // and the other pending sessions stay.
            if (open is SessionOpen.Accepted) {
                val chosen = pending.removeAt(idx).first
                live?.wipe()
                live = chosen
            }
            return open
        }
        return SessionOpen.Discarded
    }

    fun seal(plaintext: ByteArray, store: SessionStore): Frame {
        // Pending sessions never seal. Without a live session this throws NoSession.
        return (live ?: throw SessionError.NoSession).seal(plaintext, store)
    }
}
