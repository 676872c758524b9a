package com.pelriren.wallet.wake

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.pelriren.wallet.R
import com.pelriren.wallet.Root
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The standing connection of persistent mode: a foreground service, with its own ongoing note,
 * that keeps the process up and the wallet's node open so arriving money is claimed at once.
 */
class PersistentListenService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Background listening", NotificationManager.IMPORTANCE_LOW),
            )
            ServiceCompat.startForeground(this, NOTE_ID, listeningNote(this), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } catch (e: Exception) {
            Log.w(TAG, "background listening could not promote itself: ${e.message}")
            stopSelf(startId)
            return START_NOT_STICKY
        }
        _running.value = true
        try {
            if (!Root.get(applicationContext).model.holdNodeOpen()) Log.i(TAG, "no wallet yet — listening holds nothing open")
        } catch (e: Exception) {
            Log.w(TAG, "background listening could not reach the wallet: ${e.message}")
        }
        return START_STICKY
    }

    /** The platform's time limit for this service type ran out: stop, and the mode shows it. */
    override fun onTimeout(startId: Int, fgsType: Int) = stopSelf()

    override fun onDestroy() {
        _running.value = false
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "pelriren-wake"
        private const val CHANNEL_ID = "listening"
        const val NOTE_ID = 0x4C495354 // "LIST"

        private val _running = MutableStateFlow(false)

        /** Whether the service is in the foreground in this process. */
        val running: StateFlow<Boolean> = _running.asStateFlow()

        private fun listeningNote(context: Context): Notification =
            NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_pelriren)
                .setContentTitle("pelriren is listening")
                .setContentText("staying connected so arriving money is claimed at once")
                .setOngoing(true)
                .build()

        /** Starts the service in the foreground; a refused start returns false. */
        fun requestStart(context: Context): Boolean {
            try {
                ContextCompat.startForegroundService(context, Intent(context, PersistentListenService::class.java))
                return true
            } catch (e: IllegalStateException) {
                Log.w(TAG, "background listening refused to start: ${e.message}")
            } catch (e: SecurityException) {
                Log.w(TAG, "background listening refused to start: ${e.message}")
            }
            return false
        }

        fun requestStop(context: Context) {
            context.stopService(Intent(context, PersistentListenService::class.java))
        }
    }
}
