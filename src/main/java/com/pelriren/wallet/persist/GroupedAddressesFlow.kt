/*
 * Turns each upstream preferences snapshot into the grouped-addresses flag, so collectors see
 * every snapshot's value.
 */
package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** `false` when the key is unset. */
internal class GroupedAddressesFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each new collector starts a fresh upstream collection, and unchanged values are emitted
        // again.
        upstream.collect { collector.emit(it[Prefs.KEY_GROUPED_ADDRESSES] ?: false) }
    }
}
