package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf

/**
 * The durable memory of the route-back PICKER's choice.
 */
interface TaiRoutePickStore {
    suspend fun set(label: String?)
    val pick: Flow<String?>

    /**
     * The Market router's remembered model. Defaulted so a store that only remembers the pick
     * stores nothing here and always reports null.
     */
    suspend fun setMarketModel(label: String?) = Unit
    /**
     * The default emits a single null and then completes, so collectors never see a later update.
     */
    val marketModel: Flow<String?> get() = flowOf(null)
}
