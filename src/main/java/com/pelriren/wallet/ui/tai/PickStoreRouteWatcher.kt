package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.CoroutineScope

/** Mirrors the route-pick store onto model state. */
internal class PickStoreRouteWatcher(private val store: TaiRoutePickStore, private val model: TaiChatModel) :
    suspend (CoroutineScope) -> Unit {
    /** The body — collects the route-pick flow and mirrors each emission onto the model. */
    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends as long as pick keeps emitting; cancelling the launching scope stops the
        // mirroring.
        store.pick.collect { value -> model._preferredRoute.value = value }
    }
}
