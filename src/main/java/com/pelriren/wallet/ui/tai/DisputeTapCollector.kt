package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.FlowCollector

/** The collector for the combined dispute-tap flow, to route a combined update into model state. */
internal class DisputeTapCollector(private val model: TaiChatModel) : FlowCollector<Pair<DisputeTapRecord, Boolean>> {
    /**
     * Applies a combined dispute-tap update to the model — mirrors the record fields,
     * refreshes the tapped flow, adopts the pending ticket if any, then recomputes
     * turn tappability.
     *
     * @param value `(DisputeTapRecord, Boolean)` pair where `first` is the loaded record
     *   and `second` is the whether-the-record-was-torn flag.
     */
    override suspend fun emit(value: Pair<DisputeTapRecord, Boolean>) {
        val (r, torn) = value
        model.disputeBookTorn = torn
        // Merges rather than replaces, so ids already tapped in memory survive a record that lacks
        // them.
        model.tappedTurnIds.addAll(r.tapped)
        // toSet() publishes a new set, so later adds to tappedTurnIds don't change the emitted
        // value.
        model._disputeTapped.value = model.tappedTurnIds.toSet()
        model.adoptDisputePending(r.pending)
        // Runs last so tappability sees the merged tapped set and the adopted pending.
        model.recomputeDisputeTappable()
    }
}
