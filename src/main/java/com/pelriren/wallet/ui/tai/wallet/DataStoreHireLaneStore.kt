/*
 * Persists one boolean flag in a Preferences DataStore and mirrors it as a StateFlow; set writes
 * the flag, and the change reaches readers back through the data stream.
 */
package com.pelriren.wallet.ui.tai.wallet

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import java.io.IOException

/**
 * DataStore-backed [HireLaneStore]; key [KEY_HIRE_LANE_ENABLED], exposed [hireArmed]. Default off.
 */
class DataStoreHireLaneStore(
    private val store: DataStore<Preferences>,
    scope: CoroutineScope,
) : HireLaneStore {

    /**
     * An IOException on read yields empty preferences, so the flag reads false; other errors
     * propagate. Eager sharing starts collecting at construction in the given scope.
     */
    override val hireArmed: StateFlow<Boolean> =
        store.data
            .catch { e ->
                if (e is IOException) emit(emptyPreferences()) else throw e
            }
            .map { prefs -> prefs[KEY_HIRE_LANE_ENABLED] ?: false }
            .stateIn(scope, SharingStarted.Eagerly, false)

    override suspend fun set(on: Boolean) {
        store.edit { prefs -> prefs[KEY_HIRE_LANE_ENABLED] = on }
    }

    companion object {
        /**
         * Renaming this string would leave values already stored under the old name unread.
         */
        val KEY_HIRE_LANE_ENABLED = booleanPreferencesKey("taiHireLaneEnabled")
    }
}
