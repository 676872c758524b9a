package com.pelriren.wallet.wake

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.pelriren.wallet.Root
import com.pelriren.wallet.prefsStore
import kotlinx.coroutines.runBlocking

/**
 * Receives UnifiedPush broadcasts from the distributor.
 *
 * The receiver is exported: any app can send to it at any time. So every broadcast is checked
 * against the token of the registration we actually hold before anything here is believed; the
 * token is minted fresh per registration and given to no one but the chosen distributor.
 */
class UnifiedPushReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The store and the wallet are looked up from the application context, not the receiver's.
        val appContext = context.applicationContext
        val action = intent.action
        val token = intent.getStringExtra("token")

        // Read fresh, every time: a registration replaced a moment ago must not be honored one
        // broadcast late. If storage cannot be read there is nothing to authenticate against, and
        // dropping is the only answer that fails closed.
        val expectedToken = try {
            // runBlocking holds onReceive until the read returns.
            runBlocking { DataStoreWakeStore(appContext.prefsStore).load().connectorToken }
        } catch (e: Exception) {
            Log.w(TAG, "UnifiedPush broadcast dropped — the wake record could not be read: ${e.message}")
            return
        }

        // The gate: [unifiedPushBroadcastIsOurs] says why, the log says so, and nothing below is
        // reached.
        val notOurs = unifiedPushBroadcastIsOurs(action, token, expectedToken)
        if (notOurs != null) {
            Log.i(TAG, "UnifiedPush broadcast ignored: $notOurs")
            return
        }

        // Without a reachable wallet there is no link, and the verdict below comes out ignored.
        val link = try {
            Root.get(appContext).model.wakeLink
        } catch (e: Exception) {
            Log.w(TAG, "UnifiedPush broadcast dropped — the wallet could not be reached: ${e.message}")
            null
        }

        // The gate runs again here against the link's token, not the stored one. With no link, or
        // a link whose token has since changed, the broadcast is ignored.
        judgeUnifiedPushBroadcast(
            action = action,
            token = token,
            expectedToken = link?.connectorToken(),
            endpoint = intent.getStringExtra("endpoint"),
            reason = intent.getStringExtra("reason"),
            // Whether loopback endpoints are accepted is read from the link here and handed down.
            allowLoopbackEndpoint = link?.acceptsLoopbackEndpoint == true,
        ).dispatch(link, { ClaimWindowService.requestWake(appContext) }) { Log.i(TAG, it) }
    }

    private companion object { const val TAG = "pelriren-wake" }
}
