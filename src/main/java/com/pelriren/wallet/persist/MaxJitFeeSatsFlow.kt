/*
 * Turns each upstream preferences snapshot into the maximum JIT fee in sats, one Long per
 * snapshot.
 */
package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** `0` when the key is unset. */
internal class MaxJitFeeSatsFlow(private val upstream: Flow<Preferences>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        // An unset key and a stored zero both emit 0L.
        upstream.collect { collector.emit(it[Prefs.KEY_MAX_JIT_FEE_SATS] ?: 0L) }
    }
}
