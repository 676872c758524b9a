/*
 * Passes the channel count of each emitted balances value to the receive model, skipping null
 * values.
 */
package com.pelriren.wallet

import com.pelriren.wallet.engine.Balances

import kotlinx.coroutines.flow.FlowCollector

internal class AppModelBalancesCollector(private val model: AppModel) : FlowCollector<Balances?> {
    override suspend fun emit(value: Balances?) {
        value?.let { model.receive.onChannelCount(it.channelCount) }
    }
}
