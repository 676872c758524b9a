/*
 * Stores the code string under Prefs.KEY_FIAT_CURRENCY unchanged and unchecked, overwriting any
 * earlier value.
 */
package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setFiatCurrency(code: String) { this[Prefs.KEY_FIAT_CURRENCY] = code }
