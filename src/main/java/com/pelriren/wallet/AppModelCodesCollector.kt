package com.pelriren.wallet

import com.pelriren.wallet.persist.ReceiveCodes

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/** Seed the receive row from the cache on the first value, then pass on later offers. */
internal class AppModelCodesCollector(private val first: Ref.BooleanRef, private val model: AppModel) : FlowCollector<ReceiveCodes?> {
    override suspend fun emit(value: ReceiveCodes?) {
        // The flag is shared by reference, so only the first value seeds the row; later values,
        // even null, pass on as offers.
        if (first.element) {
            first.element = false
            model.receive.seedFromCache(value?.offer, value?.chainAddress)
        } else {
            model.receive.onStoreOffer(value?.offer)
        }
    }
}
