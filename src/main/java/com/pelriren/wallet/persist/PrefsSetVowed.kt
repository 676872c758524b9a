/*
 * Stores the given Boolean under Prefs.KEY_VOW, overwriting any earlier value in this preferences
 * set.
 */
package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setVowed(v: Boolean) { this[Prefs.KEY_VOW] = v }
