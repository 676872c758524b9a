/*
 * Stores the given Boolean under Prefs.KEY_GROUPED_ADDRESSES, overwriting any earlier value in
 * this preferences set.
 */
package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setGroupedAddresses(v: Boolean) { this[Prefs.KEY_GROUPED_ADDRESSES] = v }
