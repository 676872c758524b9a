/*
 * Stores the given Boolean under Prefs.KEY_APP_LOCK, overwriting any earlier value in this
 * preferences set.
 */
package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setAppLockEnabled(v: Boolean) { this[Prefs.KEY_APP_LOCK] = v }
