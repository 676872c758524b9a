/*
 * Stores the given Boolean under Prefs.KEY_REQUIRE_AUTH_TO_SEND, overwriting any earlier value in
 * this preferences set.
 */
package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.setRequireAuthToSend(v: Boolean) { this[Prefs.KEY_REQUIRE_AUTH_TO_SEND] = v }
