package com.pelriren.wallet.ui.tai.wire

/**
 * The persistent op-book: a seq high-watermark plus the seq and envelope entries already
 * spent, with retention and compaction. [seqKey]/[envKey] are owned here.
 */
class OpBook private constructor(private val store: OpBookStore) {
    private val entries = ArrayDeque<OpBookEntry>()
    var executedHw: Long = 0L
        private set

    private fun find(key: String): OpBookEntry? = entries.firstOrNull { it.key == key }

    fun has(key: String): Boolean = find(key) != null

    val size: Int
        get() = entries.size

    // --- seq / commit ops ---

    fun judgeSeq(seq: Long, now: Long): OpVerdict {
        prune(now)
        // A seq above the watermark is new by definition, so no lookup is needed and an evicted
        // entry can never make an old seq look fresh.
        if (seq > executedHw) return OpVerdict.Fresh
        val stored = find(seqKey(seq))
        // At or below the watermark with no entry: the anchor was evicted, but the seq is still
        // spent and is refused rather than re-run.
        if (stored == null) return OpVerdict.AlreadyExecuted
        val reply = stored.reply
        // A null reply means either an open reservation whose handler never finished, or a reply
        // dropped after REPLY_RETENTION_SECS. Both are refused, never re-executed.
        return if (reply == null) OpVerdict.AlreadyExecuted else OpVerdict.Stored(reply)
    }

    @Throws(OpBookError.Monotone::class)
    fun recordSeq(seq: Long, reply: String, now: Long) {
        if (seq <= executedHw) throw OpBookError.Monotone(seq, executedHw)
        val entry = OpBookEntry(seqKey(seq), seq, now, reply)
        // The store is written before memory changes. If append throws, executedHw and entries
        // stay as they were.
        append(entry)
        executedHw = seq
        entries.addLast(entry)
        afterAppend()
    }

    /** Phase 1: claim [seq] before running its handler; the reply is filled by [fillSeq]. */
    @Throws(OpBookError.Monotone::class)
    internal fun reserveSeq(seq: Long, now: Long) {
        if (seq <= executedHw) throw OpBookError.Monotone(seq, executedHw)
        val entry = OpBookEntry(seqKey(seq), seq, now, null)
        append(entry)
        executedHw = seq
        entries.addLast(entry)
        afterAppend()
    }

    /** Phase 2: journal the reply for a reservation. Throws if no open reservation exists. */
    internal fun fillSeq(seq: Long, reply: String, now: Long) {
        val key = seqKey(seq)
        val idx = entries.indexOfFirst { it.key == key }
        // Throws IllegalStateException if there is no entry or the entry already has a reply, so a
        // reply can never be overwritten.
        check(idx >= 0 && entries[idx].reply == null) {
            "fillSeq($seq) without a reservation — the door skipped reserveSeq"
        }
        val entry = OpBookEntry(key, seq, now, reply)
        append(entry)
        // The entry is replaced in place, so its queue position stays that of the reservation even
        // though ts becomes the fill time.
        entries[idx] = entry
        afterAppend()
    }

    /**
     * Run [executor] for [seq] at most once, even if it throws: the boundary is
     * reserved (phase 1) before the handler runs, so an executor that faults
     * after doing its work cannot re-execute on retry. A fault simply propagates
     * (the seq is spent) — the journal, not the door, carries the outcome.
     */
    @Throws(OpBookError.Monotone::class)
    fun serveSeq(seq: Long, now: Long, executor: () -> String): OpServed {
        when (val v = judgeSeq(seq, now)) {
            is OpVerdict.Stored -> return OpServed.Reply(v.reply, true)
            OpVerdict.AlreadyExecuted -> return OpServed.Refused
            OpVerdict.Fresh -> { /* proceed */ }
        }
        // The seq is spent here, before the handler runs. If executor throws, the entry keeps a
        // null reply and every retry gets Refused.
        reserveSeq(seq, now)
        val reply = executor()
        fillSeq(seq, reply, now)
        return OpServed.Reply(reply, false)
    }

    // --- envelope ops ---

    fun judgeEnv(envelopeId: String, now: Long): OpVerdict {
        prune(now)
        val stored = find(envKey(envelopeId)) ?: return OpVerdict.Fresh
        val reply = stored.reply
        return if (reply == null) OpVerdict.AlreadyExecuted else OpVerdict.Stored(reply)
    }

    fun recordEnv(envelopeId: String, reply: String, now: Long) {
        val key = envKey(envelopeId)
        // A duplicate envelope writes nothing to the store and does not count toward compaction.
        if (find(key) != null) return // first reply wins
        val entry = OpBookEntry(key, null, now, reply)
        append(entry)
        entries.addLast(entry)
        afterAppend()
    }

    // --- retention ---

    /**
     * Retention: a stored reply is kept up to [REPLY_RETENTION_SECS]; the entry
     * itself — the `seq` anchor or `env` id — is evicted only while the book holds more
     * than [ENTRY_RETENTION_COUNT] entries and the oldest is older than
     * [ENTRY_RETENTION_SECS].
     *
     * Eviction is front-first and stops at the first entry younger than the age bound,
     * so the count bound never evicts a fresh anchor to admit another. The
     * high-watermark is carried by the compaction header, so memory keeps answering
     * correctly even when a forgotten entry is no longer on disk.
     */
    internal fun prune(now: Long) {
        // Only the reply is dropped here; the anchor stays, so a repeat is still refused instead
        // of being treated as fresh.
        entries.indices.forEach { i ->
            val e = entries[i]
            if (e.reply != null && age(now, e.ts) > REPLY_RETENTION_SECS) {
                entries[i] = e.copy(reply = null)
            }
        }
        // For example, with 10,001 entries and the oldest 91 days old, exactly one is removed. At
        // 10,000 entries nothing is removed, however old.
        while (entries.size > ENTRY_RETENTION_COUNT &&
            age(now, entries.first().ts) > ENTRY_RETENTION_SECS
        ) {
            entries.removeFirst()
        }
    }

    /**
     * A clock that goes backwards gives age 0, never a negative age.
     */
    private fun age(now: Long, ts: Long): Long = if (now > ts) now - ts else 0L

    // --- write-through + compaction ---

    private fun afterAppend() {
        // A failed compact leaves the counter at or above the threshold, so every later append
        // tries again.
        if (++appendsSinceCompact >= COMPACT_EVERY_APPENDS) compact()
    }

    private fun append(entry: OpBookEntry) {
        try {
            store.append(entry.encoded())
        } catch (refusal: SealRefusal) {
            throw refusal
        } catch (e: Exception) {
            throw OpBookError.Storage
        }
    }

    private var appendsSinceCompact = 0
    var lastCompactionRefused: Boolean = false
        private set
    /** The store's throwable from the most recent [compact] attempt (null if it didn't throw). */
    var lastCompactionRefusal: Throwable? = null
        private set

    /**
     * Rewrite the journal to hold only live state: the hw header, then entries retained per
     * the policy above (NOT filtered to replies — replyless anchors carry `seq`/`env`
     * memory). Best-effort: a refusal is recorded — flag plus the throwable — never
     * dropped, never fatal, and a failed attempt simply leaves the counter at threshold so
     * the next append retries. Compaction is the ONLY author of the hw line.
     */
    fun compact(): Boolean {
        val snapshot = ArrayList<String>(entries.size + 1)
        // The header comes first so a reopen recovers the watermark even after the highest-seq
        // entry has been evicted.
        snapshot.add(opBookHwLine(executedHw))
        entries.forEach { snapshot.add(it.encoded()) }
        return try {
            store.replaceAll(snapshot)
            appendsSinceCompact = 0
            lastCompactionRefused = false
            lastCompactionRefusal = null
            true
        } catch (refusal: Exception) {
            lastCompactionRefused = true
            lastCompactionRefusal = refusal
            false
        }
    }

    companion object {
        /** Stored-reply retention horizon, seconds (24h). */
        const val REPLY_RETENTION_SECS = 86_400L

        /** Entry (anchor) retention horizon, seconds — 90 days. */
        const val ENTRY_RETENTION_SECS = 7_776_000L

        /** Entry count above which aged entries are evicted. */
        const val ENTRY_RETENTION_COUNT = 10_000

        /** One compaction per this many appends keeps the journal bounded. */
        const val COMPACT_EVERY_APPENDS = 512

        fun seqKey(seq: Long): String = "seq:$seq"
        fun envKey(envelopeId: String): String = "env:$envelopeId"

        /** Open the book: the highest hw header and every entry replay into state. */
        @Throws(
            SealRefusal.Io::class,
            SealRefusal.Keystore::class,
            SealRefusal.Torn::class,
            SealRefusal.Unsealed::class,
            SealRefusal.WrongRole::class,
        )
        fun open(store: OpBookStore, now: Long): OpBook {
            val book = OpBook(store)
            for (line in store.readLines()) {
                val trimmed = line.trim()
                if (trimmed.isEmpty()) continue
                val entry = OpBookEntry.parse(trimmed)
                if (entry != null) {
                    // The watermark is the maximum over entry seqs and headers, so line order does
                    // not affect it.
                    entry.seq?.let { if (it > book.executedHw) book.executedHw = it }
                    val i = book.entries.indexOfFirst { it.key == entry.key }
                    // On a duplicate key the first line wins, unless it is a bare reservation and
                    // a later line carries the reply.
                    if (i < 0) {
                        book.entries.addLast(entry)
                    } else if (book.entries[i].reply == null && entry.reply != null) {
                        // A reserved entry plus its late reply fold into one, reply kept.
                        book.entries[i] = entry
                    }
                } else {
                    // A line that is neither an entry nor an hw header is skipped silently.
                    val hw = parseOpBookHwLine(trimmed)
                    if (hw != null && hw > book.executedHw) book.executedHw = hw
                }
            }
            book.prune(now)
            // A failed compaction does not fail open; it is only recorded in
            // lastCompactionRefused.
            book.compact() // normalise the file to the pruned shape
            return book
        }
    }
}
