package com.pelriren.wallet.ui.tai

/**
 * Collects the pick store's market model into this model for as long as the coroutine runs.
 */
internal suspend fun TaiChatModel.collectPickStoreMarket(store: TaiRoutePickStore) {
    // collect only returns when the flow completes, so this holds the calling coroutine until then
    // or until it is cancelled.
    store.marketModel.collect(PreferredMarketModelCollector(this))
}
