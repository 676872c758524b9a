package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.FlowCollector

/** The collector for the market-alive flow, to publish market-layer liveness. */
internal class MarketAliveCollector(private val model: TaiChatModel) : FlowCollector<Boolean> {
    /**
     * Publishes the current alive/dead read to [TaiChatModel._marketAlive].
     *
     * @param value the latest alive read.
     */
    override suspend fun emit(value: Boolean) {
        // Every emission is written as it arrives; the last read wins.
        model._marketAlive.value = value
    }
}
