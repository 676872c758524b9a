package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** In-memory [DisputeTapStore] for the JVM. Nothing survives the process. Counts per-method writes so a
 *  test asserts WHICH transitions touched the store; [unreadable] models a corrupt vault read. */
internal class InMemoryDisputeTapStore(
    initial: DisputeTapRecord = DisputeTapRecord.EMPTY,
    initiallyUnreadable: Boolean = false,
) : DisputeTapStore {
    private val flow = MutableStateFlow(initial)
    private val unreadableFlow = MutableStateFlow(initiallyUnreadable)
    override val record: Flow<DisputeTapRecord> = flow
    override val unreadable: Flow<Boolean> = unreadableFlow

    /** Force the torn flag, as a corrupt protected-storage read would. */
    fun setUnreadable(torn: Boolean) { unreadableFlow.value = torn }

    /**
     * Counts every mutating call, including a release of an unknown turn or a clearPending with
     * nothing pending.
     */
    var writes = 0
        private set

    val current: DisputeTapRecord get() = flow.value

    override suspend fun recordFiled(turnId: String, expiresAtUnix: Long) {
        writes++
        val r = flow.value
        // A new filing replaces any earlier pending entry outright, so at most one turn is pending
        // at a time.
        flow.value = DisputeTapRecord(
            tapped = (r.tapped + turnId).boundedTail(DisputeTapRecord.MAX_TAPPED),
            pending = DisputeTapPending(turnId, expiresAtUnix),
        )
    }

    override suspend fun release(turnId: String) {
        writes++
        val r = flow.value
        // Drops the turn from tapped. Pending is cleared only if it belongs to this turn, so
        // another turn's pending entry survives.
        flow.value = DisputeTapRecord(
            tapped = r.tapped - turnId,
            pending = r.pending?.takeIf { it.turnId != turnId },
        )
    }

    override suspend fun clearPending() {
        writes++
        flow.value = flow.value.copy(pending = null)
    }

    override suspend fun clearAll() {
        writes++
        flow.value = DisputeTapRecord.EMPTY
    }
}
