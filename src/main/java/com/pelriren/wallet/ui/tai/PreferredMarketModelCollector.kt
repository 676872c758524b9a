package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.FlowCollector

/**
 * The collector for the preferred-market-model flow, to publish the user's model choice
 * into model state.
 */
internal class PreferredMarketModelCollector(private val model: TaiChatModel) : FlowCollector<String?> {
    /**
     * Mirrors the store's preference onto [TaiChatModel._preferredMarketModel].
     *
     * @param model the store's latest preference value.
     */
    override suspend fun emit(model: String?) {
        // The parameter shadows the field, so the qualified this is needed to reach the
        // TaiChatModel.
        this@PreferredMarketModelCollector.model._preferredMarketModel.value = model
    }
}
