package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

/**
 * The collector for the pending-hire and torn-flag flow, to mirror the torn state and
 * resume-or-clear a leftover pending hire.
 */
internal class DigDeeperTornCollector(private val model: TaiChatModel) : FlowCollector<Pair<DigDeeperPending?, DigDeeperTorn>> {
    /**
     * Mirrors the torn flag and either hands a live pending ticket to
     * [TaiChatModel.resumeDigDeeper], clears an unreadable one, or, with no pending,
     * runs [TaiChatModel.healOrphanedEscalation].
     *
     * @param pairWithTorn the pending + torn-flag pair.
     */
    override suspend fun emit(pairWithTorn: Pair<DigDeeperPending?, DigDeeperTorn>) {
        val (p, torn) = pairWithTorn
        // Set before branching so every path below sees the current asked-torn flag.
        model.digDeeperAskedTorn = torn.asked
        // Assigned even when null, which drops any earlier in-memory pending.
        model._digDeeperPending.value = p
        if (p != null) {
            // A recorded pending hire: mark it seen and resume it.
            model.digDeeperSawRecord = true
            model.resumeDigDeeper(p)
        } else if (torn.pending) {
            // The pending record couldn't be read: tell the user and drop it.
            model.digDeeperSawRecord = true
            model._digDeeperStatus.value =
                "a hire was still out and this phone's record of it couldn't be read, so it can't be followed from here — " +
                    "no more money can move on it from this phone, and your companion's ledger has the trail."
            // Launched separately, so emit returns before the disk clear finishes; the in-memory
            // pending is already null by then.
            model.scope.launch { model.digDeeperStore?.clearPending() }
        } else {
            // Nothing pending.
            model.healOrphanedEscalation()
        }
    }
}
