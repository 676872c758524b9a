package com.pelriren.wallet.ui.tai

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

/**
 * The production [DigDeeperStore].
 *
 * One [Preferences] DataStore, three keys, every read FAULT-TOLERANT: an unreadable
 * file reads as empty rather than throwing into the collector, and a stored value that
 * fails to decode is reported through [torn].
 */
class DataStoreDigDeeperStore(
    private val store: DataStore<Preferences>,
) : DigDeeperStore {

    // Catch ONLY IOException (an unreadable file reads as empty instead of throwing into
    // the collector); every other failure — a cancellation above all — propagates.
    private val safe = store.data.catch { e ->
        if (e is IOException) emit(emptyPreferences()) else throw e
    }

    override val pending: Flow<DigDeeperPending?> =
        safe.map { DigDeeperPending.decode(it[KEY_PENDING]) }

    /**
     * A missing key, or an unreadable file, reads as false.
     */
    override val marketAlive: Flow<Boolean> = safe.map { it[KEY_MARKET] ?: false }

    override val asked: Flow<Set<String>> = safe
        .map { DigDeeperAsked.decode(it[KEY_ASKED]).toSet() }

    // The torn-state signal, never thrown: a pending capture that EXISTS but fails to
    // decode, or an asked set that cannot be decoded.
    override val torn: Flow<DigDeeperTorn> = safe.map { prefs ->
        val pendingJson = prefs[KEY_PENDING]
        // An absent pending key is not corruption; only a stored value that fails to decode sets
        // pending.
        DigDeeperTorn(
            pending = pendingJson != null && DigDeeperPending.decode(pendingJson) == null,
            asked = DigDeeperAsked.decodeOrNull(prefs[KEY_ASKED]) == null,
        )
    }

    override suspend fun savePending(p: DigDeeperPending) {
        // Overwrites any previous capture, including one that failed to decode.
        store.edit { it[KEY_PENDING] = p.encoded() }
    }

    override suspend fun clearPending() {
        store.edit { it.remove(KEY_PENDING) }
    }

    override suspend fun recordMarket(alive: Boolean) {
        store.edit { it[KEY_MARKET] = alive }
    }

    // Add/remove through `DigDeeperAsked.encode`; a stored set that cannot be decoded is
    // left untouched.
    override suspend fun recordAsked(turnId: String) {
        store.edit {
            // Decoding inside the edit block makes the read-modify-write one DataStore
            // transaction, so concurrent recordAsked/releaseAsked calls cannot drop each other's
            // turn ids.
            val current = DigDeeperAsked.decodeOrNull(it[KEY_ASKED])
                ?: return@edit // torn: refuse to write garbage
            it[KEY_ASKED] = DigDeeperAsked.encode(DigDeeperAsked.plus(current, turnId))
        }
    }

    override suspend fun releaseAsked(turnId: String) {
        store.edit {
            val current = DigDeeperAsked.decodeOrNull(it[KEY_ASKED])
                ?: return@edit // torn: refuse to write garbage
            it[KEY_ASKED] = DigDeeperAsked.encode(DigDeeperAsked.minus(current, turnId))
        }
    }

    override suspend fun clearAsked() {
        // Unlike recordAsked and releaseAsked, this removes the key even when its value cannot be
        // decoded.
        store.edit { it.remove(KEY_ASKED) }
    }

    companion object {
        /**
         * These key strings name values already on disk; renaming one makes existing stored data
         * unreadable under the new key.
         */
        val KEY_PENDING = stringPreferencesKey("taiDigDeeperPending")
        val KEY_MARKET = booleanPreferencesKey("taiMarketBuyerConfigured")
        val KEY_ASKED = stringPreferencesKey("taiDigDeeperAsked")
    }
}
