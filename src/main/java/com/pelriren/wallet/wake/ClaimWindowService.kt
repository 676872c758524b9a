package com.pelriren.wallet.wake

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.pelriren.wallet.Root
import com.pelriren.wallet.ui.notify.claimingNote
import com.pelriren.wallet.ui.notify.ensureClaimChannel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A short foreground service that keeps the process up while the wallet's
 * claim window runs, with the ongoing claim notification shown meanwhile.
 */
class ClaimWindowService : Service() {

    /** The startId of the latest start; the window's exit stops with this id. */
    private var lastStartId = -1

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start overwrites this, so finishWindow's stopSelf(lastStartId) stops the service
        // only if no newer start has arrived since.
        lastStartId = startId

        try {
            ensureClaimChannel(this)
            // This runs first because a service started through startForegroundService must
            // promote itself to the foreground promptly.
            ServiceCompat.startForeground(
                this, CLAIM_NOTE_ID, claimingNote(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC,
            )
            // The flag is raised only after startForeground returned, so claimNoteStanding never
            // reports a notification that failed to post.
            claimNoteRaised()
        } catch (e: Exception) {
            // Could not go foreground: fall back to an expedited job.
            Log.w(TAG, "claim window could not promote itself: ${e.message}")
            // If the job cannot be scheduled either, the claim is only logged and the service
            // still stops.
            if (!ClaimJobService.scheduleExpedited(applicationContext)) {
                Log.w(TAG, "both wake doors shut — money waits for the next open")
            }
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // This is reached only once the service is in the foreground; startClaimWindow gets
        // finishWindow as its completion callback.
        try {
            // false: a window was already open and has been extended instead.
            if (!Root.get(applicationContext).model.startClaimWindow({ finishWindow() })) {
                Log.i(TAG, "claim window already open — extended, not stacked")
            }
        } catch (e: Exception) {
            Log.w(TAG, "claim window could not reach the wallet: ${e.message}")
            // The window closes at once, so the foreground notification and the flag do not
            // outlive a window that never opened.
            finishWindow()
        }
        // START_NOT_STICKY: the service is not recreated after a process kill.
        return START_NOT_STICKY
    }

    /**
     * Removes the foreground notification, clears the flag and stops the
     * service for the latest startId.
     */
    private fun finishWindow() {
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        // The flag is cleared after stopForeground, so it drops only once removal of the
        // notification was requested.
        claimNoteCleared()
        stopSelf(lastStartId)
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "pelriren-wake"

        /** The id of the foreground "claim in flight" notification. */
        const val CLAIM_NOTE_ID = 0x57414B45 // "WAKE"

        /**
         * Whether the ongoing claim notification is up: raised after the
         * foreground start succeeds, cleared when the window finishes.
         * It starts out false in every new process.
         */
        private val claimNoteUp = AtomicBoolean(false)

        val claimNoteStanding: Boolean get() = claimNoteUp.get()
        fun claimNoteRaised() = claimNoteUp.set(true)
        fun claimNoteCleared() = claimNoteUp.set(false)

        /**
         * Starts the claim window service, or schedules an expedited claim
         * job if the service could not be started.
         */
        fun requestWake(context: Context): Boolean =
            requestStart(context) || ClaimJobService.scheduleExpedited(context)

        /**
         * Starts the service as a foreground service. A refused start
         * (IllegalStateException or SecurityException) returns false instead
         * of crashing. Returns whether the start was accepted.
         */
        fun requestStart(context: Context): Boolean {
            try {
                ContextCompat.startForegroundService(
                    context, Intent(context, ClaimWindowService::class.java),
                )
                return true
            } catch (e: IllegalStateException) {
                Log.w(TAG, "claim window refused to start: ${e.message}")
            } catch (e: SecurityException) {
                Log.w(TAG, "claim window refused to start: ${e.message}")
            }
            return false
        }
    }
}
