package com.pelriren.wallet.persist

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.FlowCollector

/** Emits empty preferences when reading fails with an I/O error; any other error is rethrown. */
internal suspend fun kotlinx.coroutines.flow.FlowCollector<Preferences>.recoverPrefsData(e: Throwable) {
    // Empty preferences make every key read as absent, so readers fall back to their defaults;
    // cancellation is still rethrown.
    if (e is IOException) {
        emit(emptyPreferences())
    } else throw e
}
