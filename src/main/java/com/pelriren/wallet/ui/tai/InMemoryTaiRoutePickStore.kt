package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** In-memory [TaiRoutePickStore] for the JVM. Counts writes SEPARATELY per kind, so a test can assert
 *  which write moved and that the OTHER one did not. Nothing survives the process. */
internal class InMemoryTaiRoutePickStore(
    initially: String? = null,
    initialMarketModel: String? = null,
) : TaiRoutePickStore {
    private val flow = MutableStateFlow(initially)
    private val pinFlow = MutableStateFlow(initialMarketModel)
    override val pick: Flow<String?> = flow
    override val marketModel: Flow<String?> = pinFlow

    /**
     * Counts set calls only. setMarketModel moves marketModelWrites alone, so neither counter
     * moves on the other kind of write.
     */
    var writes = 0
        private set

    /** Market-model writes only. */
    var marketModelWrites = 0
        private set

    /**
     * Null clears the pick and still counts as one write.
     */
    override suspend fun set(label: String?) {
        writes++
        flow.value = label
    }

    override suspend fun setMarketModel(label: String?) {
        marketModelWrites++
        pinFlow.value = label
    }
}
