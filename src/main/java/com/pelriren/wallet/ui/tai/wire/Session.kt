package com.pelriren.wallet.ui.tai.wire

class Session private constructor(
    val sid: String,
    val role: SessionRole,
    val establishedAt: Long,
    val handshakeHash: ByteArray,
    private var sendKey: ByteArray,
    private var sendEpoch: Long,
    nextN: Long,
    private var reserved: Long,
    private var recvEpochs: List<Pair<Long, ByteArray>>,
    private var window: ReplayWindow,
) {
    var nextN: Long = nextN
        private set
    private var streamedReceive: Boolean = false

    /** Highest receive-side counter already durably reserved. */
    private var recvReserved: Long = window.hw
    private var wiped: Boolean = false

    /**
     * Receive reservations remaining. The ceiling is **4095**, the highest counter a frame may
     * carry on receive.
     */
    val recvBudgetRemaining: Long
        get() = maxOf(4095L - maxOf(window.hw, recvReserved), 0)

    /**
     * Resetting to hw makes the first fresh-high frame persist a reservation.
     */
    fun beginStreamedReceive() {
        streamedReceive = true
        recvReserved = window.hw
    }

    fun endStreamedReceive(store: SessionStore) {
        streamedReceive = false
        // This replaces the burned-forward reservation with the real window. If the persist fails,
        // the durable record still over-marks, which only loses frames and never replays them.
        if (!wiped && recvReserved > window.hw) {
            try {
                store.persist(toRecord())
                recvReserved = window.hw
            } catch (_: Exception) {
                // Best effort: a failed persist here is ignored.
            }
        }
    }

    val isWiped: Boolean
        get() = wiped

    /**
     * Zeroes the key arrays in place. A second call returns false and does nothing.
     */
    fun wipe(): Boolean {
        if (wiped) return false
        wiped = true
        sendKey.fill(0)
        recvEpochs.forEach { it.second.fill(0) }
        return true
    }

    /**
     * Returns the live key arrays themselves, so a caller can check that wipe zeroed them.
     */
    internal fun keyResidueForProof(): List<ByteArray> = listOf(sendKey) + recvEpochs.map { it.second }

    /**
     * 604_800 is 7 × 24 × 3600. If now is earlier than establishedAt, the age test does not fire.
     */
    fun needsRehandshake(now: Long): Boolean =
        nextN >= SessionWire.REHANDSHAKE_AT_N || now >= establishedAt && now - establishedAt >= SessionWire.REHANDSHAKE_AGE_SECS

    @Throws(
        SessionError.Malformed::class,
        SessionError.NeedsRehandshake::class,
        SessionError.NoSession::class,
        SessionError.Primitive::class,
    )
    fun seal(plaintext: ByteArray, store: SessionStore): Frame {
        if (wiped) throw SessionError.NoSession
        if (plaintext.size > 262_144) throw SessionError.Malformed
        val n = nextN
        if (n >= SessionWire.REHANDSHAKE_AT_N) throw SessionError.NeedsRehandshake
        // Counters are reserved 64 at a time. For example, at n=64 with reserved=64, reserved=128
        // is stored before sealing. Resume restarts at reserved, so a counter is never sealed
        // twice after a crash.
        if (n >= reserved) {
            // Persist the new reservation before any ciphertext for this n is formed.
            val advanced = toRecord().copy(reserved = n + SessionWire.RESERVE_AHEAD)
            persistOrFailClosed(store, advanced)
            reserved = n + SessionWire.RESERVE_AHEAD
        }
        // Each epoch spans 256 counters. For example, n=600 gives epoch 2, so the key ratchets
        // twice from epoch 0.
        val targetEpoch = n / SessionWire.EPOCH_FRAMES
        while (sendEpoch < targetEpoch) {
            sendKey = SessionCipher.rekey(sendKey) // loud if the primitive refuses; never skip an epoch
            sendEpoch++
        }
        val ad = SessionWire.frameAad(sid, role.sendDir, n)
        val ct = SessionCipher.seal(sendKey, n, ad, plaintext) // loud: no unauthenticated output is formed
        // nextN advances only after a successful seal, so a failed seal leaves n unused.
        nextN = n + 1
        return Frame(SessionWire.VERSION, sid, n, SessionWire.hex(ct))
    }

    fun open(frame: Frame, store: SessionStore): SessionOpen {
        if (wiped) throw SessionError.NoSession
        frame.validate()
        if (frame.sid != sid) return SessionOpen.Discarded
        val n = frame.n
        if (n >= SessionWire.REHANDSHAKE_AT_N) return SessionOpen.Discarded
        return when (window.check(n)) {
            ReplayWindow.Verdict.REPLAY, ReplayWindow.Verdict.BELOW -> SessionOpen.Discarded
            ReplayWindow.Verdict.FRESH_HIGH, ReplayWindow.Verdict.IN_WINDOW -> {
                // Ladder position of the frame, walked forward through a **copy** – the session
                // state must stay untouched until the AEAD speaks.
                val targetEpoch = n / SessionWire.EPOCH_FRAMES
                val oldestEpoch = recvEpochs.first().first
                val newestEpoch = recvEpochs.last().first
                // Keys older than the three retained epochs are gone, so such a frame cannot be
                // opened.
                if (targetEpoch < oldestEpoch) return SessionOpen.Discarded
                var working = recvEpochs
                val walk = mutableListOf<Pair<Long, ByteArray>>()
                val knownKey = working.firstOrNull { it.first == targetEpoch }?.second
                val key = knownKey ?: run {
                    var key = working.last().second
                    // This range is empty unless targetEpoch is past the newest epoch. Retained
                    // epochs are consecutive, so any older target was found above.
                    for (e in (newestEpoch + 1)..targetEpoch) {
                        key = SessionCipher.rekey(key)
                        walk.add(e to key)
                    }
                    key
                }
                // The frame's hex form never sits in session state – decode at use.
                val ct = SessionWire.unhex(frame.ct) ?: throw SessionError.Malformed
                val ad = SessionWire.frameAad(sid, role.recvDir, n)
                val pt = SessionCipher.open(key, n, ad, ct) // loud: the skip window freezes on reject
                // The walked keys join the ladder only after open succeeds. On any throw above,
                // recvEpochs and window stay unchanged.
                working = working + walk
                // Once the ladder advances, keep only the target epoch and the two before it.
                if (targetEpoch > newestEpoch) {
                    // For example, target epoch 5 keeps epochs 3, 4 and 5.
                    working = working.filter { it.first >= targetEpoch - SessionWire.EPOCH_PAST_KEYS }
                }
                // Commit point: session state changes only after the record is persisted.
                val mark = window.committed(n)
                val committedEpochs: List<Pair<Long, ByteArray>>
                if (!streamedReceive) {
                    val committed = toRecord().copy(
                        recvEpochs = working.map { SessionEpochKey(it.first, SessionWire.hex(it.second)) },
                        windowHw = mark.hw,
                        windowBits = mark.bitsHex,
                    )
                    persistOrFailClosed(store, committed)
                    committedEpochs = working
                } else if (n >= recvReserved || recvReserved <= window.hw) {
                    // Streamed receive persists only when n reaches the current reservation or no
                    // reservation covers the window yet; the new reservation record also carries
                    // the re-derived working ladder.
                    val reserve = minOf(maxOf(n, window.hw) + SessionWire.RECV_RESERVE_AHEAD, 4095)
                    val persistedEpochs = working
                    // The durable record marks every counter up to reserve as already seen, with
                    // all window bits set. A resume after a crash therefore discards frames in
                    // that gap rather than accepting one twice. The in-memory window keeps the
                    // true bits.
                    val reservation = burnForwardRecord(reserve, persistedEpochs)
                    persistOrFailClosed(store, reservation)
                    committedEpochs = persistedEpochs
                    recvReserved = reserve
                } else {
                    committedEpochs = working
                }
                recvEpochs = committedEpochs
                window = mark
                SessionOpen.Accepted(pt)
            }
        }
    }

    /**
     * Builds a receive reservation record: the ladder is derived forward through the epoch of
     * [reserveTo], only the last three epochs are kept, and the window is marked as seen up to
     * [reserveTo]. The forward keys derived here are wiped once encoded into the record.
     */
    @Throws(SessionError.Primitive::class)
    private fun burnForwardRecord(reserveTo: Long, acceptedEpochs: List<Pair<Long, ByteArray>>): SessionRecord {
        val targetEpoch = reserveTo / SessionWire.EPOCH_FRAMES
        val forward = mutableListOf<Pair<Long, ByteArray>>()
        var key = acceptedEpochs.last().second
        for (e in (acceptedEpochs.last().first + 1)..targetEpoch) {
            key = SessionCipher.rekey(key)
            forward += e to key
        }
        val retained = (acceptedEpochs + forward).filter { it.first >= targetEpoch - SessionWire.EPOCH_PAST_KEYS }
        val exhausted = toRecord().copy(
            recvEpochs = retained.map { SessionEpochKey(it.first, SessionWire.hex(it.second)) },
            windowHw = reserveTo,
            windowBits = "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff",
        )
        // The hex was already taken, so zeroing leaves the record intact.
        for (entry in forward) entry.second.fill(0)
        return exhausted
    }

    /** Build a record from current in-memory state, encoding raw key bytes to lowercase hex. */
    fun toRecord(): SessionRecord = SessionRecord(
        v = 2,
        sid = sid,
        role = role.wireName,
        establishedAt = establishedAt,
        sendKey = SessionWire.hex(sendKey),
        sendEpoch = sendEpoch,
        reserved = reserved,
        recvEpochs = recvEpochs.map { SessionEpochKey(it.first, SessionWire.hex(it.second)) },
        windowHw = window.hw,
        windowBits = window.bitsHex,
    )

    /**
     * Persists [record]; session errors and seal refusals pass through, any other failure
     * becomes [SessionError.Storage].
     */
    private fun persistOrFailClosed(store: SessionStore, record: SessionRecord) {
        try {
            store.persist(record)
        } catch (error: SessionError) {
            throw error
        } catch (error: SealRefusal) {
            throw error
        } catch (_: Exception) {
            throw SessionError.Storage
        }
    }

    companion object {
        /**
         * Carry the keys out of a completed handshake into a new session. Every key is copied;
         * the session id is the hex of the first eight bytes of the handshake hash.
         */
        fun fromTransport(transport: SessionTransport, role: SessionRole, now: Long): Session =
            Session(
                sid = SessionWire.hex(transport.handshakeHash.copyOf(8)),
                role = role,
                establishedAt = now,
                handshakeHash = transport.handshakeHash.copyOf(),
                sendKey = transport.sendKey.copyOf(),
                sendEpoch = 0,
                nextN = 0,
                reserved = 0,
                recvEpochs = listOf(0L to transport.recvKey.copyOf()),
                window = ReplayWindow.empty(),
            )

        /**
         * Rebuild a live session from a durable record; `null` means the record fails
         * self-consistency and the session is dead. The handshake hash is not kept in a record,
         * so a resumed session carries a zeroed one.
         */
        fun resume(record: SessionRecord, now: Long): Session? {
            if (record.v != 2L || !SessionWire.sidShapeOk(record.sid)) return null
            val role = SessionRole.fromWire(record.role) ?: return null
            // A record established after now is rejected.
            if (record.establishedAt !in 0..now) return null
            val sendKey = SessionWire.unhex(record.sendKey)?.takeIf { it.size == 32 } ?: return null
            // The upper bound 4160 admits 4095+64, the largest reservation a seal can write.
            if (record.reserved !in 0..4160) return null
            // The send epoch cannot pass the epoch of the reserved counter.
            if (record.sendEpoch !in 0..(record.reserved / SessionWire.EPOCH_FRAMES)) return null
            if (record.recvEpochs.size !in 1..3) return null
            val epochs = mutableListOf<Pair<Long, ByteArray>>()
            for (entry in record.recvEpochs) {
                val raw = SessionWire.unhex(entry.key)?.takeIf { it.size == 32 } ?: return null
                val lastEpoch = epochs.lastOrNull()
                // Receive epochs must be non-negative and consecutive in ascending order.
                if (entry.epoch < 0 || (lastEpoch != null && entry.epoch != lastEpoch.first + 1)) return null
                epochs.add(entry.epoch to raw)
            }
            val window = ReplayWindow.fromParts(record.windowHw, record.windowBits) ?: return null
            // The window's high-water epoch must have a key in the ladder.
            if (record.windowHw / SessionWire.EPOCH_FRAMES > epochs.last().first) return null
            return Session(
                sid = record.sid,
                role = role,
                establishedAt = record.establishedAt,
                handshakeHash = ByteArray(32), // not kept in the record
                sendKey = sendKey,
                sendEpoch = record.sendEpoch,
                nextN = record.reserved,         // never reuse an allocated counter
                reserved = record.reserved,
                recvEpochs = epochs,
                window = window,
            )
        }
    }
}
