/*
 * Turns each upstream preferences snapshot into the require-auth-to-send flag, emitting once per
 * snapshot received.
 */
package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** `false` when the key is unset. */
internal class RequireAuthToSendFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Emission suspends until the collector finishes, so upstream waits on slow consumers.
        upstream.collect { collector.emit(it[Prefs.KEY_REQUIRE_AUTH_TO_SEND] ?: false) }
    }
}
