/*
 * Stores the given Boolean under Prefs.KEY_PERSISTENT_LISTENING, overwriting any earlier value in
 * this preferences set.
 */
package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setPersistentListening(v: Boolean) { this[Prefs.KEY_PERSISTENT_LISTENING] = v }
