package com.pelriren.wallet.ui.tai

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The production [TaiOptInStore]: one key in the app's [Preferences] DataStore. An unreadable
 * file reads as off; any other failure propagates.
 */
class DataStoreTaiOptInStore(
    private val store: DataStore<Preferences>,
) : TaiOptInStore {

    override val enabled: Flow<Boolean> = store.data
        .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
        .map { it[KEY_ENABLED] ?: false }

    override suspend fun set(on: Boolean) {
        store.edit { it[KEY_ENABLED] = on }
    }

    companion object {
        val KEY_ENABLED = booleanPreferencesKey("taiOptIn")
    }
}
