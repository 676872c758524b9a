/*
 * Stores the given Boolean under Prefs.KEY_SETUP_CARD, overwriting any earlier value in this
 * preferences set.
 */
package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setSetupCardShown(v: Boolean) { this[Prefs.KEY_SETUP_CARD] = v }
