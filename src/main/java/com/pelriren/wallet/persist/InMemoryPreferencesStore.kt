/*
 * Keeps preferences in a state flow that collectors of `data` observe, while `updateData` runs
 * each transform on the current value under a mutex and publishes its result.
 */
package com.pelriren.wallet.persist

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** A [DataStore] kept in memory — no files, no encryption. */
internal class InMemoryPreferencesStore : DataStore<Preferences> {
    private val state = MutableStateFlow<Preferences>(emptyPreferences())
    /**
     * Serializes `updateData` calls so two concurrent transforms cannot both read the same value
     * and lose one update.
     */
    private val mutex = Mutex()
    override val data: Flow<Preferences> = state

    override suspend fun updateData(transform: suspend (Preferences) -> Preferences): Preferences {
        return mutex.withLock {
            // If the transform throws, the exception propagates and the state is left unchanged.
            val updated = transform(state.value)
            state.value = updated
            updated
        }
    }
}
