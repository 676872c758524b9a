package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** A [DigDeeperStore] for the JVM and tests: in-memory only (nothing survives the instance), tracking
 *  [writes] so a test asserts WHICH transitions touched the store, not just the final value. */
internal class InMemoryDigDeeperStore(
    initialPending: DigDeeperPending? = null,
    initiallyAlive: Boolean = false,
    initialAsked: Set<String> = emptySet(),
    initiallyTorn: DigDeeperTorn = DigDeeperTorn(),
) : DigDeeperStore {
    /**
     * Each field has its own StateFlow, so a write to one never wakes collectors of another.
     * StateFlow drops an equal value, so re-saving the same pending emits nothing but still counts
     * in writes.
     */
    private val pendingFlow = MutableStateFlow(initialPending)
    private val aliveFlow = MutableStateFlow(initiallyAlive)
    private val askedFlow = MutableStateFlow(initialAsked)
    private val tornFlow = MutableStateFlow(initiallyTorn)
    override val pending: Flow<DigDeeperPending?> = pendingFlow
    override val marketAlive: Flow<Boolean> = aliveFlow
    override val asked: Flow<Set<String>> = askedFlow
    override val torn: Flow<DigDeeperTorn> = tornFlow

    /** Force the torn flags, as a corrupt protected-storage read would. */
    fun setTorn(torn: DigDeeperTorn) { tornFlow.value = torn }

    /** Writes to the pending and asked fields; [recordMarket] is not counted. */
    var writes: Int = 0
        private set

    val current: DigDeeperPending? get() = pendingFlow.value

    /** The live dedupe set, as the pure step functions would see it. */
    val currentAsked: Set<String> get() = askedFlow.value

    override suspend fun savePending(p: DigDeeperPending) { writes++; pendingFlow.value = p }
    override suspend fun clearPending() { writes++; pendingFlow.value = null }
    /**
     * This is not counted, so market liveness changes never show in writes.
     */
    override suspend fun recordMarket(alive: Boolean) { aliveFlow.value = alive }

    override suspend fun recordAsked(turnId: String) {
        // Counted even when turnId is already in the set and nothing changes.
        writes++
        askedFlow.value = DigDeeperAsked.plus(askedFlow.value.toList(), turnId).toSet()
    }

    override suspend fun releaseAsked(turnId: String) {
        // Counted even when turnId was not in the set.
        writes++
        askedFlow.value = DigDeeperAsked.minus(askedFlow.value.toList(), turnId).toSet()
    }

    override suspend fun clearAsked() { writes++; askedFlow.value = emptySet() }
}
