package com.pelriren.wallet.wake

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.concurrent.TimeUnit

/**
 * Wake arm backed by a unique periodic WorkManager job.
 *
 * Holds no state of its own: the flag is `isFinished` on WorkManager's record, so the screen and the
 * arm can never disagree about whether a sweep is pending.
 */
public class WorkManagerSweep(context: Context) : SweepArm {
    /**
     * The application context keeps this long-lived manager from holding on to an activity.
     */
    private val manager = WorkManager.getInstance(context.applicationContext)

    /**
     * True while any job under this name is enqueued, blocked or running. No jobs, or only
     * cancelled or finished ones, give false. The name must match the name used when scheduling.
     */
    override val armed: Flow<Boolean> =
        manager
            .getWorkInfosForUniqueWorkFlow("pelriren-sweep")
            .map { infos -> infos.any { !it.state.isFinished } }

    override fun arm() {
        // Nothing to schedule when no sweep is requested.
        val spec = sweepRequest(false) ?: return
        val shape = sweepWorkShape(spec)
        val constraints =
            Constraints
                .Builder()
                .setRequiredNetworkType(
                    when (shape.network) {
                        SweepNetwork.Connected -> NetworkType.CONNECTED
                    },
                ).build()
        val request =
            PeriodicWorkRequest
                .Builder(SweepWorker::class.java, shape.periodMillis, TimeUnit.MILLISECONDS)
                .setConstraints(constraints)
                .build()
        when (shape.policy) {
            // KEEP leaves an already scheduled sweep and its timer untouched.
            SweepPolicy.Keep ->
                manager.enqueueUniquePeriodicWork(
                    shape.uniqueName,
                    ExistingPeriodicWorkPolicy.KEEP,
                    request,
                )
        }
    }

    override fun disarm() {
        // Cancelling turns `armed` false once WorkManager records the job as cancelled.
        manager.cancelUniqueWork("pelriren-sweep")
    }
}
