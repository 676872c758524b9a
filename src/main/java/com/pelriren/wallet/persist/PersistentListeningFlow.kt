/*
 * Turns each upstream preferences snapshot into the persistent-listening flag, emitting once per
 * snapshot in upstream order.
 */
package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** `false` when the key is unset. */
internal class PersistentListeningFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Upstream errors pass straight to the collector because nothing catches them here.
        upstream.collect { collector.emit(it[Prefs.KEY_PERSISTENT_LISTENING] ?: false) }
    }
}
