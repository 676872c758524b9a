/*
 * Saves consent records in Preferences DataStore as a version int and an accepted-at long under
 * keys built from the road's wire value; read takes the first snapshot of the data flow and
 * rebuilds a record only when a positive version exists, while write sets or clears both keys in
 * one edit.
 */
package com.pelriren.wallet.ui.tai

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Persists [TaiConsentRecord]s in a [DataStore], keyed per road on `road.wire`.
 * A read that throws an [IOException] emits empty preferences rather than propagating.
 */
class DataStoreTaiConsentStore(
    private val store: DataStore<Preferences>,
) : TaiConsentStore {
    override suspend fun read(road: TaiConsentRoad): TaiConsentRecord? {
        return store.data
            .catch { if (it is IOException) emit(emptyPreferences()) else throw it }
            .map { prefs ->
                val version = prefs[versionKey(road)]?.takeIf { it > 0 } ?: return@map null
                // A missing or negative timestamp becomes 0 and does not void the record, e.g.
                // stored version 2 with no time reads as (road, 2, 0).
                val at = prefs[acceptedAtKey(road)]?.takeIf { it >= 0L } ?: 0L
                TaiConsentRecord(road, version, at)
            }
            .first()
    }

    override suspend fun write(road: TaiConsentRoad, record: TaiConsentRecord?) {
        store.edit { prefs ->
            if (record == null) {
                // Null removes both keys in the same edit, so a later read returns null.
                prefs.remove(versionKey(road))
                prefs.remove(acceptedAtKey(road))
            } else {
                // A version of 0 or less is still stored but reads back as null.
                prefs[versionKey(road)] = record.version
                prefs[acceptedAtKey(road)] = record.acceptedAt
            }
        }
    }

    companion object {
        /** Per-road keys so each road's consent is independent. */
        fun versionKey(road: TaiConsentRoad): Preferences.Key<Int> =
            intPreferencesKey("taiConsentVersion_${road.wire}")

        fun acceptedAtKey(road: TaiConsentRoad): Preferences.Key<Long> =
            longPreferencesKey("taiConsentAt_${road.wire}")
    }
}
