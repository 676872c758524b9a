package com.pelriren.wallet.ui.tai

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/** The on-disk [DisputeTapStore], backed by Preferences DataStore. */
class DataStoreDisputeTapStore(
    private val store: DataStore<Preferences>,
) : DisputeTapStore {
    companion object {
        val KEY: Preferences.Key<String> = stringPreferencesKey("taiDisputeTapRecord")
    }

    /**
     * The backing store's read error handling: disk I/O errors emit EMPTY
     * preferences rather than crashing the store; any other error is rethrown.
     *
     * [record] projects the record and [unreadable] projects the health signal
     * from the SAME error-handled source.
     */
    private val safe: Flow<Preferences> = store.data.catch { e ->
        if (e is IOException) emit(emptyPreferences()) else throw e
    }

    override val record: Flow<DisputeTapRecord> = safe.map { prefs ->
        DisputeTapRecord.decode(prefs[KEY])
    }

    /**
     * After a disk read error this sees empty preferences, so it reports whatever decodeOrNull
     * makes of a missing key.
     */
    override val unreadable: Flow<Boolean> = safe.map { prefs ->
        DisputeTapRecord.decodeOrNull(prefs[KEY]) == null
    }

    /**
     * Filing replaces any earlier pending reservation, whichever turn it belonged to.
     */
    override suspend fun recordFiled(turnId: String, expiresAtUnix: Long) {
        // edit runs the read-modify-write as one transaction, so concurrent filings and releases
        // cannot overwrite each other's changes.
        store.edit { prefs ->
            // An unreadable record is left untouched rather than rewritten as a
            // fresh zero-tap record.
            val current = DisputeTapRecord.decodeOrNull(prefs[KEY]) ?: return@edit
            // Keep only the newest 256 tapped turn ids.
            val next = DisputeTapRecord(
                tapped = (current.tapped + turnId).boundedTail(DisputeTapRecord.MAX_TAPPED),
                pending = DisputeTapPending(turnId, expiresAtUnix),
            )
            prefs[KEY] = next.encoded()
        }
    }

    override suspend fun release(turnId: String) {
        store.edit { prefs ->
            // An unreadable record must STAY unreadable; only clearAll removes it.
            val current = DisputeTapRecord.decodeOrNull(prefs[KEY]) ?: return@edit
            // A pending reservation for a different turn survives; only the matching one is
            // dropped.
            val next = current.copy(
                tapped = current.tapped - turnId,
                pending = current.pending?.takeIf { it.turnId != turnId },
            )
            prefs[KEY] = next.encoded()
        }
    }

    override suspend fun clearPending() {
        store.edit { prefs ->
            // Drops only the pending reservation; an unreadable record is left as is.
            val current = DisputeTapRecord.decodeOrNull(prefs[KEY]) ?: return@edit
            val next = current.copy(pending = null)
            prefs[KEY] = next.encoded()
        }
    }

    override suspend fun clearAll() {
        // Removing the key is the only path that discards an unreadable record.
        store.edit { it.remove(KEY) }
    }
}
