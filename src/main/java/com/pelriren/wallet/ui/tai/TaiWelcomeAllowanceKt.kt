/*
 * Binds a preferences DataStore to Context and wraps it as the durable allowance store. Going
 * through applicationContext keeps one store tied to the application, not to whichever context
 * called it.
 */
@file:JvmName("TaiWelcomeAllowanceKt")

package com.pelriren.wallet.ui.tai

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

import com.pelriren.wallet.persist.prefsCorruptionHandler

private val Context.taiWelcomeDataStore: DataStore<Preferences> by preferencesDataStore(name = "taiWelcomeAllowance",
    corruptionHandler = prefsCorruptionHandler())

fun durableTaiWelcomeAllowanceStore(context: Context): TaiWelcomeAllowanceStore =
    DataStoreTaiWelcomeAllowanceStore(context.applicationContext.taiWelcomeDataStore)
