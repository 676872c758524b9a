/*
 * Runs the claim window as a scheduled job, keeping a claiming note up while it runs. onStartJob
 * posts the note, marks it raised in ClaimWindowService, then hands the wallet model a callback
 * that takes the note down and finishes the job. takeNoteDown is the one path that cancels the
 * note and clears that mark, used on window end, stop and failure. The companion schedules the job
 * under the fixed JOB_ID and clears a leftover note only when no door in this process holds it.
 */
package com.pelriren.wallet.wake

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import com.pelriren.wallet.Root
import com.pelriren.wallet.ui.notify.claimingNote
import com.pelriren.wallet.ui.notify.ensureClaimChannel

/**
 * The claim window's job door: posts the claiming note, asks the
 * wallet to run its claim window, and takes the note down and
 * finishes the job when the window ends.
 */
class ClaimJobService : JobService() {

    /**
     * Returning true keeps the job alive until the wallet's callback calls jobFinished, while
     * returning false ends it at once.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        val notes = NotificationManagerCompat.from(this)
        // A refused note (SecurityException) is only logged, and the claim window still starts
        // without it.
        try {
            ensureClaimChannel(this)
            notes.notify(1463896901, claimingNote(this))
            ClaimWindowService.claimNoteRaised()
        } catch (e: SecurityException) {
            Log.w(TAG, "claiming note not posted: ${e.message}")
        }
        val started = try {
            // When the window ends, the callback removes the note and finishes with false, so the
            // job is not rescheduled.
            Root.get(applicationContext).model.startClaimWindow({
                takeNoteDown(notes)
                jobFinished(params, false)
            })
        } catch (e: Exception) {
            Log.w(TAG, "claim job could not reach the wallet: ${e.message}")
            takeNoteDown(notes)
            return false
        }
        if (!started) {
            Log.i(TAG, "claim window already open — extended by the job door")
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        takeNoteDown(NotificationManagerCompat.from(this))
        // False asks the scheduler not to retry a job the system stopped.
        return false
    }

    private fun takeNoteDown(notes: NotificationManagerCompat) {
        try {
            notes.cancel(1463896901)
        } catch (e: SecurityException) {
            Log.w(TAG, "the claiming note could not be taken down: ${e.message}")
        }
        // This runs even when cancel threw, so the process-wide flag never keeps claiming a note
        // that this door has released.
        ClaimWindowService.claimNoteCleared()
    }

    companion object {
        /** Fixed id, so scheduling again replaces the pending claim job. */
        const val JOB_ID = 1129073994

        /** The claiming note is stranded when no door in this process holds it. */
        fun strandedClaimNote(aDoorInThisProcessHoldsIt: Boolean): Boolean =
            !aDoorInThisProcessHoldsIt

        fun clearStrandedNote(context: Context) {
            // The note is cancelled only when claimNoteStanding is false, so a live window's note
            // is never removed.
            if (!strandedClaimNote(ClaimWindowService.claimNoteStanding)) {
                Log.i(TAG, "a claim window is running in this process — its note stays up")
                return
            }
            try {
                NotificationManagerCompat.from(context)
                    .cancel(1463896901)
            } catch (e: SecurityException) {
                Log.w(TAG, "a stranded claiming note could not be cleared: ${e.message}")
            }
        }

        /**
         * Schedules the claim job on any network: expedited where the
         * spec and platform allow it, otherwise with the spec's
         * override deadline. Returns whether the scheduler accepted it.
         */
        fun scheduleExpedited(context: Context): Boolean {
            val spec = claimJobSpec(Build.VERSION.SDK_INT)
            val builder = JobInfo.Builder(
                JOB_ID,
                ComponentName(context, ClaimJobService::class.java)
            ).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            // For SDK 31, the spec is expedited, so setExpedited runs. For SDK 30, the deadline is
            // 0L, so setOverrideDeadline(0) runs. The SDK check repeats the spec's test to guard
            // the API 31 call.
            when {
                spec.expedited && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ->
                    builder.setExpedited(true)
                spec.overrideDeadlineMillis != null ->
                    builder.setOverrideDeadline(spec.overrideDeadlineMillis)
            }
            val scheduler = context.getSystemService(JobScheduler::class.java)
            if (scheduler == null) {
                Log.w(TAG, "no JobScheduler — the claim job could not be scheduled")
                return false
            }
            // A thrown RuntimeException counts the same as a refused schedule.
            val outcome = try {
                scheduler.schedule(builder.build())
            } catch (e: RuntimeException) {
                Log.w(TAG, "the claim job was refused: ${e.message}")
                return false
            }
            if (outcome != JobScheduler.RESULT_SUCCESS) {
                Log.w(TAG, "the claim job was not accepted ($outcome)")
            }
            return outcome == JobScheduler.RESULT_SUCCESS
        }

        private const val TAG = "pelriren-wake"
    }
}
