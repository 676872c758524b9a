package com.pelriren.wallet

import com.pelriren.wallet.persist.ReceiveCodes

import java.util.concurrent.CancellationException

import kotlinx.coroutines.flow.FlowCollector

/** Cache the receive codes as they change. */
internal class AppModelReceiveCodesCollector(private val model: AppModel) : FlowCollector<ReceiveCodes> {
    override suspend fun emit(value: ReceiveCodes) {
        // When both codes are null nothing is saved, so earlier cached codes stay.
        if (value.offer == null && value.chainAddress == null) return
        // Nothing is cached while the receive cache is paused.
        if (model.receiveCachePaused) return
        try {
            model.receiveCodes.save(value)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed save is ignored.
        }
    }
}
