/*
 * Stores one welcome allowance state as five preference keys and reads it back with range checks.
 * read takes only the first emission of the data flow, so it returns one snapshot rather than
 * observing later changes. write either sets or removes all five keys in a single edit, and its
 * output is what read later validates.
 */
package com.pelriren.wallet.ui.tai

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * [TaiWelcomeAllowanceStore] backed by a Preferences DataStore.
 *
 * Malformed rows and bad numerics are self-healed on read rather than throwing: an out-of-range
 * allowance or cap reads as no state, an out-of-range remaining amount reads as unknown, and an
 * I/O failure reads as empty preferences.
 */
class DataStoreTaiWelcomeAllowanceStore(
    private val store: DataStore<Preferences>,
) : TaiWelcomeAllowanceStore {

    override suspend fun read(): TaiWelcomeAllowanceState? = store.data
        .catch { if (it is IOException) emit(emptyPreferences()) else throw it }
        .map { prefs ->
            val allowance = prefs[KEY_ALLOWANCE_SAT] ?: return@map null
            val perCap = prefs[KEY_PER_ANSWER_CAP_SAT] ?: return@map null
            // A stored allowance of 0, a negative one, or one above the maximum discards the whole
            // row and reads as no state.
            if (allowance <= 0L || allowance > TaiWelcomeAllowance.MAX_ALLOWANCE_SAT) return@map null
            // The cap must also fit inside the allowance. For example, an allowance of 100 with a
            // cap of 150 reads as null.
            if (perCap <= 0L || perCap > allowance) return@map null
            // A bad remaining amount only blanks this field and keeps the row. For example, an
            // allowance of 100 with a remaining of 120 reads with remaining null.
            val remaining = prefs[KEY_REMAINING_SAT]?.takeIf { it in 0..allowance }
            // Absent flags fall back, so spent reads false and observedAt reads 0.
            TaiWelcomeAllowanceState(
                allowanceSat = allowance,
                perAnswerCapSat = perCap,
                remainingSat = remaining,
                spent = prefs[KEY_SPENT] ?: false,
                observedAt = prefs[KEY_OBSERVED_AT] ?: 0L,
            )
        }
        .first()

    override suspend fun write(state: TaiWelcomeAllowanceState?) {
        store.edit { prefs ->
            if (state == null) {
                prefs.remove(KEY_ALLOWANCE_SAT)
                prefs.remove(KEY_PER_ANSWER_CAP_SAT)
                prefs.remove(KEY_REMAINING_SAT)
                prefs.remove(KEY_SPENT)
                prefs.remove(KEY_OBSERVED_AT)
            } else {
                prefs[KEY_ALLOWANCE_SAT] = state.allowanceSat
                prefs[KEY_PER_ANSWER_CAP_SAT] = state.perAnswerCapSat
                val remainingSat = state.remainingSat
                // The key is removed rather than left stale, so a null remaining written here
                // reads back as null.
                if (remainingSat == null) prefs.remove(KEY_REMAINING_SAT) else prefs[KEY_REMAINING_SAT] = remainingSat
                prefs[KEY_SPENT] = state.spent
                prefs[KEY_OBSERVED_AT] = state.observedAt
            }
        }
    }

    companion object {
        /**
         * These strings name the stored rows. Changing one means rows already on disk under the
         * old name are no longer found.
         */
        val KEY_ALLOWANCE_SAT = longPreferencesKey("taiWelcomeAllowanceSat")
        val KEY_PER_ANSWER_CAP_SAT = longPreferencesKey("taiWelcomePerAnswerCapSat")
        val KEY_REMAINING_SAT = longPreferencesKey("taiWelcomeRemainingSat")
        val KEY_SPENT = booleanPreferencesKey("taiWelcomeSpent")
        val KEY_OBSERVED_AT = longPreferencesKey("taiWelcomeObservedAt")
    }
}
