package com.pelriren.wallet.lane

import android.content.Context
import com.pelriren.wallet.wake.AndroidPersistentMode
import com.pelriren.wallet.wake.DistributorBridge
import com.pelriren.wallet.wake.PersistentSurface
import com.pelriren.wallet.wake.UnifiedPushDistributors
import kotlinx.coroutines.CoroutineScope

/**
 * The ONE reference to the wake lane's concrete types; callers hold them
 * through the ports ([DistributorBridge], [PersistentSurface]).
 */
object WakeLaneProvider {
    /** The push-distributor bridge, bound to the application context. */
    fun bridge(context: Context): DistributorBridge = UnifiedPushDistributors(context.applicationContext)

    /** The persistent-connection mode, bound to the application context. */
    fun persistent(
        context: Context,
        initialWanted: Boolean,
        remember: (Boolean) -> Unit,
        scope: CoroutineScope,
    ): PersistentSurface =
        AndroidPersistentMode(context.applicationContext, initialWanted, remember, scope)
}
