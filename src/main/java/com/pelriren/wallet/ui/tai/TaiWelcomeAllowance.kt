/*
 * Keeps the welcome allowance in Compose state, so UI that reads current() or envelopeLine()
 * recomposes when it changes, and mirrors each change to a swappable store. Until adopt() runs,
 * writes go to an in-memory store. adopt() then switches to the given store and loads the saved
 * value. record() saves a validated grant, and observe() marks it spent when a failed attempt
 * reports it. The line helpers turn the cached state into the copy the envelope screen shows.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.pelriren.wallet.ui.tai.worker.EnvelopeRender

object TaiWelcomeAllowance {
    /**
     * Upper bound enforced by record(): a grant of 10_000_001 is dropped without touching the
     * cache or the store.
     */
    const val MAX_ALLOWANCE_SAT: Long = 10_000_000L

    const val SPENT_LINE: String = "Your welcome allowance can't cover more answers — from here, tai pays from this envelope. Grant one to keep asking."

    /**
     * Backing Compose state for cached, so readers are recomposed on every assignment through the
     * property below.
     */
    private val cachedState: MutableState<TaiWelcomeAllowanceState?> = mutableStateOf(null)

    private var cached: TaiWelcomeAllowanceState?
        get() = cachedState.value
        set(value) {
            cachedState.value = value
        }

    /**
     * Volatile so that a store swapped in by adopt() on one thread is seen by record(), observe()
     * and clear() on others.
     */
    @Volatile
    private var store: TaiWelcomeAllowanceStore = InMemoryTaiWelcomeAllowanceStore()

    /**
     * Assigns the store before reading it, so every later write lands in the new store even while
     * this read is suspended.
     */
    suspend fun adopt(newStore: TaiWelcomeAllowanceStore, bondRecordAbsent: Boolean) {
        store = newStore
        val read = newStore.read()
        when {
            read == null -> cached = null
            // A stored allowance without any turn-on record is stale: drop it.
            bondRecordAbsent && TaiTurnOnStore.load() == null -> {
                cached = null
                newStore.write(null)
            }
            else -> cached = read
        }
    }

    fun current(): TaiWelcomeAllowanceState? = cached

    suspend fun record(allowanceSat: Long, perAnswerCapSat: Long, now: Long = nowSecs()) {
        // Zero, negative or oversized grants return silently and leave any earlier state in place.
        if (allowanceSat <= 0L || allowanceSat > MAX_ALLOWANCE_SAT) return
        // The cap must be positive and no larger than the allowance: 5000 with a cap of 6000 is
        // ignored.
        if (perAnswerCapSat <= 0L || perAnswerCapSat > allowanceSat) return
        val event = TaiWelcomeAllowanceState(allowanceSat, perAnswerCapSat, observedAt = now)
        cached = event
        store.write(event)
    }

    /**
     * Only the first attempt classed as welcome-spent counts. The copy keeps the allowance and
     * cap, and takes the remaining figure from that attempt's reason. Nothing happens if no
     * allowance is cached.
     */
    suspend fun observe(attempts: List<TaiAttempt>, now: Long = nowSecs()) {
        val current = cached ?: return
        for (attempt in attempts) {
            if (TaiFailureCopy.classOf(attempt) != "welcome-spent") continue
            val event = current.copy(
                remainingSat = TaiFailureCopy.satFigure("hekte: tai's welcome allowance has ", attempt.reason),
                spent = true,
                observedAt = now,
            )
            cached = event
            store.write(event)
            return
        }
    }

    /**
     * Clears only memory; the store keeps its value, so a later adopt() brings it back.
     */
    fun forgetInProcess() {
        cached = null
    }

    suspend fun clear() {
        cached = null
        store.write(null)
    }

    fun resetForTest(initial: TaiWelcomeAllowanceState? = null) {
        store = InMemoryTaiWelcomeAllowanceStore(initial)
        cached = initial
    }

    fun grantedLine(state: TaiWelcomeAllowanceState): String {
        // When a remaining figure is known, it is inserted with a trailing space before the final
        // sentence; otherwise nothing is inserted.
        val left = state.remainingSat?.let { leftLine(it) + " " } ?: ""
        return "Your first answers are on us: ${satsPhrase(state.allowanceSat)} of welcome allowance, up to ${satsPhrase(state.perAnswerCapSat)} an answer. ${left}After that, tai pays from the envelope you grant here."
    }

    fun leftLine(remainingSat: Long): String = "About ${satsPhrase(remainingSat)} of it left."

    /**
     * Converts to millisats for EnvelopeRender.sats; exactly 1 takes the singular unit.
     */
    private fun satsPhrase(sats: Long): String =
        "${EnvelopeRender.sats(msat(sats))} ${if (sats == 1L) "sat" else "sats"}"

    /**
     * Returns null when nothing is cached or an envelope stands. A spent state with 200 left, or
     * with no known figure, still gets the granted line.
     */
    fun envelopeLine(envelopeStands: Boolean): String? {
        val current = cached ?: return null
        if (envelopeStands) return null
        val remaining = current.remainingSat
        return when {
            current.spent && remaining != null && remaining <= 0L -> SPENT_LINE
            else -> grantedLine(current)
        }
    }

    private fun nowSecs(): Long = System.currentTimeMillis() / 1000L

    // Saturates instead of overflowing when converting to millisats.
    private fun msat(sats: Long): Long = if (sats > Long.MAX_VALUE / 1000L) Long.MAX_VALUE else sats * 1000L
}
