/*
 * Keeps the wallet's app settings in a Preferences DataStore. Each setting has a typed key in the
 * companion object, a Flow that maps the shared `data` stream to the stored value or a default,
 * and a suspend setter that writes through `store.edit`. Every read goes through `data`, so an
 * IOException while reading gives defaults instead of failing the collector. The one-shot reads
 * and `snapshot` take the first emission of that same stream. The defaults are false, empty string
 * and 0, so an unset key reads the same as one written with its default.
 */
package com.pelriren.wallet.persist

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class Prefs(
    private val store: DataStore<Preferences>,
) {
    /**
     * On an IOException this emits empty preferences, so every derived flow falls back to its
     * default. Any other exception is rethrown to the collector.
     */
    private val data: Flow<Preferences> = store.data.catch { e ->
        if (e is IOException) emit(emptyPreferences()) else throw e
    }

    val btcUnit: Flow<Boolean> = data.map { it[KEY_BTC_UNIT] ?: false }
    val setupCardShown: Flow<Boolean> = data.map { it[KEY_SETUP_CARD] ?: false }
    val vowed: Flow<Boolean> = data.map { it[KEY_VOW] ?: false }
    /**
     * An absent key becomes an empty string, which is also what `setFiatCurrency(null)` stores, so
     * readers cannot tell a never-set currency from a cleared one.
     */
    val fiatCurrency: Flow<String> = data.map { it[KEY_FIAT_CURRENCY].orEmpty() }
    val groupedAddresses: Flow<Boolean> = data.map { it[KEY_GROUPED_ADDRESSES] ?: false }
    val requireAuthToSend: Flow<Boolean> = data.map { it[KEY_REQUIRE_AUTH_TO_SEND] ?: false }
    val appLockEnabled: Flow<Boolean> = data.map { it[KEY_APP_LOCK] ?: false }
    /**
     * Reads 0 when unset. A null passed to `setMaxJitFeeSats` is also stored as 0, so both cases
     * look the same here.
     */
    val maxJitFeeSats: Flow<Long> = data.map { it[KEY_MAX_JIT_FEE_SATS] ?: 0L }
    val persistentListening: Flow<Boolean> = data.map { it[KEY_PERSISTENT_LISTENING] ?: false }
    val torEnabledFlow: Flow<Boolean> = data.map { it[KEY_TOR_ENABLED] ?: false }

    suspend fun setBtcUnit(value: Boolean) {
        store.edit { it[KEY_BTC_UNIT] = value }
    }

    suspend fun setSetupCardShown(value: Boolean) {
        store.edit { it[KEY_SETUP_CARD] = value }
    }

    suspend fun setVowed(value: Boolean) {
        store.edit { it[KEY_VOW] = value }
    }

    suspend fun setFiatCurrency(value: String?) {
        // A null value is written as an empty string rather than removing the key, so the key
        // exists after any call.
        store.edit { it[KEY_FIAT_CURRENCY] = value.orEmpty() }
    }

    suspend fun setGroupedAddresses(value: Boolean) {
        store.edit { it[KEY_GROUPED_ADDRESSES] = value }
    }

    suspend fun setRequireAuthToSend(value: Boolean) {
        store.edit { it[KEY_REQUIRE_AUTH_TO_SEND] = value }
    }

    suspend fun setAppLockEnabled(value: Boolean) {
        store.edit { it[KEY_APP_LOCK] = value }
    }

    suspend fun setPersistentListening(value: Boolean) {
        store.edit { it[KEY_PERSISTENT_LISTENING] = value }
    }

    /** One-shot read of the Tor preference; false when unset. */
    suspend fun torEnabled(): Boolean = data.first()[KEY_TOR_ENABLED] ?: false

    suspend fun setTorEnabled(value: Boolean) {
        store.edit { it[KEY_TOR_ENABLED] = value }
    }

    /** One-shot read of the JIT fee cap; 0 when unset. */
    suspend fun maxJitFeeSats(): Long = data.first()[KEY_MAX_JIT_FEE_SATS] ?: 0L

    suspend fun setMaxJitFeeSats(value: Long?) {
        // A null value stores 0L rather than removing the key. For example,
        // `setMaxJitFeeSats(null)` followed by `maxJitFeeSats()` returns 0.
        store.edit { it[KEY_MAX_JIT_FEE_SATS] = value ?: 0L }
    }

    /** One-shot read of every preference, with defaults for unset ones. */
    suspend fun snapshot(): Snapshot {
        // A single `first()` means all ten fields come from one stored state, instead of separate
        // reads that an edit could land between.
        val p = data.first()
        return Snapshot(
            btcUnit = p[KEY_BTC_UNIT] ?: false,
            setupCardShown = p[KEY_SETUP_CARD] ?: false,
            vowed = p[KEY_VOW] ?: false,
            fiatCurrency = p[KEY_FIAT_CURRENCY].orEmpty(),
            groupedAddresses = p[KEY_GROUPED_ADDRESSES] ?: false,
            requireAuthToSend = p[KEY_REQUIRE_AUTH_TO_SEND] ?: false,
            appLockEnabled = p[KEY_APP_LOCK] ?: false,
            maxJitFeeSats = p[KEY_MAX_JIT_FEE_SATS] ?: 0L,
            persistentListening = p[KEY_PERSISTENT_LISTENING] ?: false,
            torEnabled = p[KEY_TOR_ENABLED] ?: false,
        )
    }

    /**
     * The last three fields have defaults, so callers can build a Snapshot without them;
     * `snapshot()` itself always passes all ten.
     */
    data class Snapshot(
        val btcUnit: Boolean,
        val setupCardShown: Boolean,
        val vowed: Boolean,
        val fiatCurrency: String,
        val groupedAddresses: Boolean,
        val requireAuthToSend: Boolean,
        val appLockEnabled: Boolean,
        val maxJitFeeSats: Long = 0L,
        val persistentListening: Boolean = false,
        val torEnabled: Boolean = false,
    )

    /**
     * The string passed to each key builder is the name stored on disk. Changing one makes
     * existing stored values under the old name unreachable, and they read as defaults.
     */
    companion object {
        /**
         * The stored name here is "needsBackupVow", which is not the same as the `vowed` property
         * and setter that use this key.
         */
        val KEY_VOW: Preferences.Key<Boolean> = booleanPreferencesKey("needsBackupVow")
        val KEY_SETUP_CARD: Preferences.Key<Boolean> = booleanPreferencesKey("setupCardShown")
        val KEY_BTC_UNIT: Preferences.Key<Boolean> = booleanPreferencesKey("btcUnit")
        val KEY_FIAT_CURRENCY: Preferences.Key<String> = stringPreferencesKey("fiatCurrency")
        val KEY_GROUPED_ADDRESSES: Preferences.Key<Boolean> = booleanPreferencesKey("groupedAddresses")
        val KEY_REQUIRE_AUTH_TO_SEND: Preferences.Key<Boolean> =
            booleanPreferencesKey("requireAuthToSend")
        val KEY_APP_LOCK: Preferences.Key<Boolean> = booleanPreferencesKey("appLockEnabled")
        val KEY_MAX_JIT_FEE_SATS: Preferences.Key<Long> = longPreferencesKey("maxJitFeeSats")
        val KEY_PERSISTENT_LISTENING: Preferences.Key<Boolean> =
            booleanPreferencesKey("persistentListening")
        val KEY_TOR_ENABLED: Preferences.Key<Boolean> = booleanPreferencesKey("torEnabled")
    }
}
