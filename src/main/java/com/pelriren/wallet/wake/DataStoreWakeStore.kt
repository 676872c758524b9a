/*
 * Keeps the wake settings in a DataStore of preferences, one key per WakeState field. load takes a
 * single snapshot of the stored data and maps each key to its field, so an absent string key
 * becomes null and an absent bounce time becomes 0. save writes every field in one edit, and load
 * then reads that state back unchanged.
 */
package com.pelriren.wallet.wake

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first

/**
 * WakeStore on DataStore<Preferences>. A read failing with IOException
 * loads as empty preferences.
 */
class DataStoreWakeStore(private val store: DataStore<Preferences>) : WakeStore {

    override suspend fun load(): WakeState {
        // first() reads only the current snapshot and does not follow later changes; exceptions
        // other than IOException still reach the caller.
        val prefs = store.data
            .catch { e -> if (e is IOException) emit(emptyPreferences()) else throw e }
            .first()
        return WakeState(
            connectorToken = prefs[KEY_CONNECTOR_TOKEN],
            distributor = prefs[KEY_DISTRIBUTOR],
            endpoint = prefs[KEY_ENDPOINT],
            bounceAckedUnix = prefs[KEY_BOUNCE_ACKED] ?: 0L,
            asyncAlias = prefs[KEY_ASYNC_ALIAS],
        )
    }

    override suspend fun save(state: WakeState) {
        store.edit { prefs ->
            /** null → REMOVE, not store. */
            fun put(key: Preferences.Key<String>, v: String?) {
                if (v == null) prefs.remove(key) else prefs[key] = v
            }
            put(KEY_CONNECTOR_TOKEN, state.connectorToken)
            put(KEY_DISTRIBUTOR, state.distributor)
            put(KEY_ENDPOINT, state.endpoint)
            // Always written, so a saved 0 and a never-written key both load back as 0.
            prefs[KEY_BOUNCE_ACKED] = state.bounceAckedUnix
            put(KEY_ASYNC_ALIAS, state.asyncAlias)
        }
    }

    companion object {
        /**
         * These names are what sits on disk; renaming one makes its earlier value load as null.
         */
        val KEY_CONNECTOR_TOKEN = stringPreferencesKey("upConnectorToken")
        val KEY_DISTRIBUTOR = stringPreferencesKey("upDistributor")
        val KEY_ENDPOINT = stringPreferencesKey("upEndpoint")
        val KEY_BOUNCE_ACKED = longPreferencesKey("bounceAckedUnix")
        val KEY_ASYNC_ALIAS = stringPreferencesKey("asyncAlias")
    }
}
