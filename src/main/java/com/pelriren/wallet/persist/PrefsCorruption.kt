/*
 * Builds a DataStore corruption handler, and the JvmName makes Java see this top-level function on
 * class PrefsKt.
 */
@file:JvmName("PrefsKt")

package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler

/** Replaces a corrupted preferences file with empty preferences. */
fun prefsCorruptionHandler(): ReplaceFileCorruptionHandler<Preferences> {
    // The exception is ignored and every stored key is dropped, so the flag flows above then emit
    // their defaults.
    return ReplaceFileCorruptionHandler { emptyPreferences() }
}
