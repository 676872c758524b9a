package com.pelriren.wallet.ui.tai.wire

import java.io.IOException

/**
 * Owns the in-memory view of the phone's monotonic op_seq and envelope_gen
 * counters, persisted through [OpSeqStore].
 *
 * Minting at or past [MAX_OP_SEQ] throws [OpBookError.Exhausted]; the counters
 * never wrap or saturate. All public operations are synchronized on this
 * instance.
 */
class OpSeqCounter(
    private val store: OpSeqStore,
) {
    private var cache: OpSeqBlob? = null

    /**
     * True only when the most recent [burn] threw while clearing the store, so
     * the store may still hold its old content.
     */
    var burnRefused: Boolean = false
        private set

    /**
     * Why the most recent read of the store failed: the refusal sentence or
     * the I/O error. null once a read succeeds (or no read has run yet), and
     * cleared again when a companion resync arrives.
     */
    var lastLoadRefusal: String? = null
        private set

    private fun load(): OpSeqBlob {
        // Once cached, the store is not read again until burn drops the cache.
        cache?.let { return it }
        val loaded: OpSeqBlob? =
            try {
                store.load()
            } catch (cause: SealRefusal) {
                // An unreadable store is burned and the counters restart from EMPTY.
                lastLoadRefusal = cause.sentence
                // The unreadable content is cleared before EMPTY is cached, so the next save
                // replaces it.
                store.burn()
                null
            } catch (cause: IOException) {
                lastLoadRefusal = cause.message ?: cause.javaClass.simpleName
                store.burn()
                null
            }
        // A successful read clears any refusal recorded by an earlier call.
        if (loaded != null) lastLoadRefusal = null
        val resolved = loaded ?: OpSeqBlob.EMPTY
        cache = resolved
        return resolved
    }

    private fun save(blob: OpSeqBlob) {
        // A failed durable write surfaces as an operation-book failure.
        try {
            store.save(blob)
        } catch (refusal: SealRefusal) {
            // The refusal keeps its own sentence instead of the generic storage failure.
            throw refusal
        } catch (_: Exception) {
            throw OpBookError.Storage
        }
        // The cache moves only after a durable write, so a failed save leaves memory at the last
        // persisted state.
        cache = blob
    }

    /**
     * Claims the current `next_op_seq` and advances the counter.
     *
     * Throws [OpBookError.Exhausted] once `next_op_seq` has reached [MAX_OP_SEQ].
     */
    @Synchronized
    fun mintOpSeq(): Long {
        val current = load()
        // The highest claimable value is MAX_OP_SEQ - 1, which stores MAX_OP_SEQ; the stored value
        // never passes MAX_OP_SEQ, so claimed + 1 cannot overflow.
        if (current.nextOpSeq >= MAX_OP_SEQ) {
            throw OpBookError.Exhausted
        }
        val claimed = current.nextOpSeq
        // Persisted before returning, so a number handed out is already spent on disk and cannot
        // be minted twice.
        save(current.copy(nextOpSeq = claimed + 1))
        return claimed
    }

    /** Peeks the next free `op_seq` without advancing it. */
    @Synchronized
    fun nextOpSeq(): Long = load().nextOpSeq

    /**
     * Drops the cache and clears the store. Returns the store's result, or
     * false when clearing threw; [burnRefused] records that outcome.
     */
    @Synchronized
    fun burn(): Boolean {
        // Cleared first, so the next call reloads from the store even when clearing throws.
        cache = null
        return try {
            // Reset first so a refusal from an earlier burn does not outlive a successful one.
            burnRefused = false
            store.burn()
        } catch (_: Exception) {
            burnRefused = true
            false
        }
    }

    /**
     * Mints a fresh `EnvelopeAuthority` under a bumped envelope_gen.
     *
     * Throws [OpBookError.Exhausted] once envelope_gen has reached [MAX_OP_SEQ].
     */
    @Synchronized
    fun mintAuthority(
        grantedMsat: Long,
        spentHwMsat: Long,
    ): EnvelopeAuthority {
        val current = load()
        if (current.envelopeGen >= MAX_OP_SEQ) {
            throw OpBookError.Exhausted
        }
        // Persisted before the authority is returned, so each generation is issued once.
        val newGen = current.envelopeGen + 1
        save(current.copy(envelopeGen = newGen))
        return EnvelopeAuthority(newGen, grantedMsat, spentHwMsat)
    }

    /** The current envelope_gen, without advancing it. */
    @Synchronized
    fun currentEnvelopeGen(): Long = load().envelopeGen

    /**
     * Adopts a companion resync: next_op_seq moves to `executedHw + 1` when
     * [executedHw] is at or above the current next_op_seq, and envelope_gen
     * moves up to [envelopeGen] when that is higher. Values at or above
     * [MAX_OP_SEQ] are ignored. Returns whether anything was adopted.
     */
    @Synchronized
    fun adoptCompanionResync(
        executedHw: Long,
        envelopeGen: Long,
    ): Boolean {
        var current = load()
        var changed = false
        // executedHw is the last executed op, so the next free is one past it: next 5, executedHw
        // 9 -> 10; executedHw 4 -> unchanged. The upper bound keeps + 1 from overflowing.
        if (executedHw >= current.nextOpSeq && executedHw < MAX_OP_SEQ) {
            current = current.copy(nextOpSeq = executedHw + 1)
            changed = true
        }
        if (envelopeGen > current.envelopeGen && envelopeGen < MAX_OP_SEQ) {
            current = current.copy(envelopeGen = envelopeGen)
            changed = true
        }
        // If this throws, the cache and lastLoadRefusal keep their earlier values.
        if (changed) save(current)
        // Counters at or past the companion's supersede an earlier load refusal, moved or not.
        lastLoadRefusal = null
        return changed
    }

    companion object {
        // Reserved top value: counters stop before reaching it.
        const val MAX_OP_SEQ: Long = Long.MAX_VALUE - 1
    }
}
