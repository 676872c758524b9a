/*
 * Stores the given Boolean under Prefs.KEY_TOR_ENABLED, overwriting any earlier value in this
 * preferences set.
 */
package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setTorEnabled(v: Boolean) { this[Prefs.KEY_TOR_ENABLED] = v }
