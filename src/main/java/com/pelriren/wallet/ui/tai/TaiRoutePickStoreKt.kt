/*
 * Keeps the route picker's choice in a preferences DataStore with its own file, and hands callers
 * a TaiRoutePickStore wrapped around it.
 */
@file:JvmName("TaiRoutePickStoreKt")

package com.pelriren.wallet.ui.tai

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import com.pelriren.wallet.persist.prefsCorruptionHandler

/** Durable across processes, in its own preferences file. */
private val Context.taiRoutePickDataStore: DataStore<Preferences> by preferencesDataStore(
    name = "taiRoutePick",
    corruptionHandler = prefsCorruptionHandler(),
)

/**
 * Goes through applicationContext so the store isn't tied to the lifetime of the calling Activity
 * or Service.
 */
fun durableTaiRoutePickStore(context: Context): TaiRoutePickStore =
    DataStoreTaiRoutePickStore(context.applicationContext.taiRoutePickDataStore)
