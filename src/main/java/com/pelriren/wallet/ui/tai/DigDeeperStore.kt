package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.Flow

/**
 * Local memory for escalations: the pending slot, the turns already asked about, and
 * whether the market is alive.
 *
 * Behind an interface because a ViewModel needs scripting in a test.
 */
interface DigDeeperStore {
    /** Whether an escalation is worth offering at all, as last recorded. */
    val marketAlive: Flow<Boolean?>

    /**
     * Feeds marketAlive, where null means nothing has been recorded yet.
     */
    suspend fun recordMarket(alive: Boolean)

    /** The turns that have already been asked about. */
    val asked: Flow<Set<String>>

    /**
     * releaseAsked undoes this for one turn, clearAsked for every turn.
     */
    suspend fun recordAsked(turnId: String)

    /** Forget that a turn was asked about, so it can be asked again. */
    suspend fun releaseAsked(turnId: String)

    suspend fun clearAsked()

    /** The one escalation going out, if any. */
    val pending: Flow<DigDeeperPending?>

    /**
     * There is a single slot, so this note stands in for any earlier one.
     */
    suspend fun savePending(p: DigDeeperPending)

    suspend fun clearPending()

    /** State read back from storage that could not be trusted. */
    val torn: Flow<DigDeeperTorn>
}
