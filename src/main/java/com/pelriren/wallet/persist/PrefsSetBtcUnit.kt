/*
 * Stores the given Boolean under Prefs.KEY_BTC_UNIT, overwriting any earlier value in this
 * preferences set.
 */
package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setBtcUnit(v: Boolean) { this[Prefs.KEY_BTC_UNIT] = v }
