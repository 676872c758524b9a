/*
 * Turns each upstream preferences snapshot into the app-lock flag, emitting one Boolean per
 * snapshot.
 */
package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** `false` when the key is unset. */
internal class AppLockFlow(private val upstream: Flow<Preferences>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Unrelated preference changes re-emit the same value, because nothing filters duplicates.
        upstream.collect { collector.emit(it[Prefs.KEY_APP_LOCK] ?: false) }
    }
}
