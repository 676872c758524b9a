package com.pelriren.wallet.wake

import android.app.BroadcastOptions
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

/**
 * How this app finds UnifiedPush distributors and registers with them.
 *
 * A distributor is any installed app holding a receiver for the distributor `REGISTER` action. The
 * scan is re-run whenever it is asked for; the distributor's *package* is the record, its label is
 * whatever it calls itself today.
 */
class UnifiedPushDistributors(private val context: Context) : DistributorBridge {

    override fun installed(): List<WakeDistributor> {
        val appContext = context
        val pm = appContext.packageManager

        // No package is set, so every installed app with a matching receiver is found.
        val discovery = Intent("org.unifiedpush.android.distributor.REGISTER")
        // A failed query reads as no distributors installed.
        val candidates = try {
            // The flags overload exists only from API 33. Older devices take the int one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                pm.queryBroadcastReceivers(
                    discovery,
                    PackageManager.ResolveInfoFlags.of(0L)
                )
            else
                @Suppress("DEPRECATION")
                pm.queryBroadcastReceivers(discovery, 0)
        } catch (e: Exception) {
            Log.w(TAG, "could not list UnifiedPush apps: ${e.message}")
            emptyList()
        }

        // One entry per app even if two of its receivers match; never us.
        return candidates
            .mapNotNull { it.activityInfo?.packageName }
            .distinct()
            .filter { it != appContext.packageName }
            .map { packageName ->
                // The label is cleaned by [distributorDisplayLabel]; a missing one falls back to
                // the package name.
                val raw = try {
                    // A package removed between the scan and this lookup throws here. Its label
                    // becomes null and the package name is shown.
                    pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString()
                } catch (e: Exception) {
                    null
                }
                WakeDistributor(packageName, distributorDisplayLabel(raw, packageName))
            }
            .sortedBy { it.label.lowercase() }
    }

    /** Asks [packageName] to register us under [token]. */
    override fun register(packageName: String, token: String) =
        send(packageName, "org.unifiedpush.android.distributor.REGISTER", token)

    /** Asks [packageName] to drop the registration under [token]. */
    override fun unregister(packageName: String, token: String) =
        send(packageName, "org.unifiedpush.android.distributor.UNREGISTER", token)

    private fun send(packageName: String, action: String, token: String): Boolean {
        // Setting the package limits delivery to the chosen distributor, so the token reaches no
        // other app.
        val intent = Intent(action)
            .setPackage(packageName)
            .putExtra("token", token)
            .putExtra("application", context.packageName)
        return try {
            // The distributor learns who is asking from the "pi" PendingIntent; from API 34 the
            // broadcast also shares our identity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // setShareIdentityEnabled needs API 34, which is why this branch exists.
                val options = BroadcastOptions.makeBasic().setShareIdentityEnabled(true)
                intent.putExtra("pi", identityIntent())
                context.sendBroadcast(intent, null, options.toBundle())
            } else {
                intent.putExtra("pi", identityIntent())
                context.sendBroadcast(intent)
            }
            // True means only that the broadcast was sent, not that the distributor registered us.
            true
        } catch (e: Exception) {
            Log.w(TAG, "could not reach $packageName: ${e.message}")
            false
        }
    }

    /** An immutable PendingIntent created by this app, which identifies us to the distributor. */
    private fun identityIntent(): PendingIntent =
        PendingIntent.getBroadcast(
            context, 0, Intent(),
            PendingIntent.FLAG_IMMUTABLE,
        )

    private companion object {
        // The same tag as the receiver's, so both show under one log filter.
        const val TAG = "pelriren-wake"
    }
}
