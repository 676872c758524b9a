package com.pelriren.wallet.ui.tai.wallet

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
 * The real store — a `Preferences` DataStore.
 *
 * Reading is fail-safe to *off*: a storage read error must never silently turn a fund-moving lane on.
 * A missing key also reads as off, so a fresh install starts with the lane off.
 */
class DataStoreWalletLaneStore(private val store: DataStore<Preferences>) : WalletLaneStore {

    /**
     * Only IOException is turned into empty preferences, which reads as off. Any other failure
     * still propagates, so an unrelated fault never looks like the lane being off.
     */
    override val enabled: Flow<Boolean> = store.data
        .catch { e ->
            // A corrupt read is treated as the safe default — which is OFF.
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { it[KEY_WALLET_LANE_ENABLED] ?: false }

    /**
     * edit is an atomic read-modify-write. If the save fails, it throws to the caller and the
     * stored flag keeps its old value.
     */
    override suspend fun set(on: Boolean) {
        store.edit { it[KEY_WALLET_LANE_ENABLED] = on }
    }

    companion object {
        /**
         * Changing this key string orphans every stored value, and each lane then reads as off.
         */
        val KEY_WALLET_LANE_ENABLED = booleanPreferencesKey("taiWalletLaneEnabled")
    }
}
