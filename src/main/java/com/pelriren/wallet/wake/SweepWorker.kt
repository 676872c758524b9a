/*
 * Runs one sweep as a WorkManager coroutine job: it fetches the wallet model from Root, hands it
 * to runSweep, logs the returned SweepResult, and returns success on every path, so WorkManager
 * never retries or backs off.
 */
package com.pelriren.wallet.wake

import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

import com.pelriren.wallet.Root

/** Runs one sweep pass against the wallet's model. Always reports success; an unreachable
 *  wallet only skips the pass. */
class SweepWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): ListenableWorker.Result {
        val model =
            try {
                Root.get(applicationContext).model
            } catch (e: Exception) {
                Log.w(TAG, "sweep skipped — the wallet could not be reached: ${e.message}")
                // Returning success rather than retry means an unreachable wallet just waits for
                // the next periodic run.
                return ListenableWorker.Result.success()
            }
        // This can suspend for up to twice the window budget before runSweep gives up and reports
        // Wedged.
        val result = runSweep(model)
        Log.i(TAG, "sweep: $result")
        return ListenableWorker.Result.success()
    }

    private companion object {
        const val TAG = "pelriren-wake"
    }
}
