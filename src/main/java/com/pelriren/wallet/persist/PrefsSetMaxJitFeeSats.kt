package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.MutablePreferences

/** Stores a positive limit; null or a non-positive value clears it. */
internal fun MutablePreferences.setMaxJitFeeSats(v: Long?) {
    // Zero counts as no limit: 0 and -5 both remove the key, while 2000 is stored.
    if (v != null && v > 0L) this[Prefs.KEY_MAX_JIT_FEE_SATS] = v else remove(Prefs.KEY_MAX_JIT_FEE_SATS)
}
