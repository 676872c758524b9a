@file:JvmName("TaiConsentKt")

package com.pelriren.wallet.ui.tai

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.pelriren.wallet.persist.prefsCorruptionHandler

/**
 * The durable consent store on Android, a Preferences DataStore named
 * `taiConsent`.
 */
private val Context.taiConsentDataStore: DataStore<Preferences>
    by preferencesDataStore(name = "taiConsent", corruptionHandler = prefsCorruptionHandler())

/** A durable [TaiConsentStore] backed by the app's Preferences DataStore. */
fun durableTaiConsentStore(context: Context): TaiConsentStore =
    DataStoreTaiConsentStore(context.applicationContext.taiConsentDataStore)
