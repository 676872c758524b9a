package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.FlowCollector

/** The collector for the combined dispute-turn flow, to recompute turn tappability. */
internal class DisputeTappableRecomputer(private val model: TaiChatModel) : FlowCollector<Any?> {
    /**
     * Recomputes dispute tappability on every update from the upstream flow.
     *
     * @param value the most-recent emitted value — not inspected.
     */
    override suspend fun emit(value: Any?) {
        // The value is never read; any upstream emission, null included, triggers a full
        // recompute.
        model.recomputeDisputeTappable()
    }
}
