package com.pelriren.wallet.wake

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

private const val TAG = "pelriren-wake"

/** Whether the app is exempt from battery optimisations, read from
 * the OS on every call. */
internal fun dozeExemptionHeld(context: Context): Boolean =
    context.getSystemService(PowerManager::class.java)
        ?.isIgnoringBatteryOptimizations(context.packageName) ?: false

/**
 * Opens the system prompt that exempts the app from battery
 * optimisations.
 *
 * @return false when the dialog could not be shown.
 */
internal fun askDozeExemption(context: Context): Boolean = try {
    // The application context is not an Activity, so NEW_TASK is needed or startActivity throws.
    context.startActivity(
        Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
            .setData(Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
    true
} catch (e: ActivityNotFoundException) {
    // A missing or refused dialog becomes false instead of an exception, so callers can report it.
    Log.w(TAG, "no battery-optimisation dialog on this phone: ${e.message}")
    false
} catch (e: SecurityException) {
    Log.w(TAG, "the battery-optimisation dialog refused: ${e.message}")
    false
}
