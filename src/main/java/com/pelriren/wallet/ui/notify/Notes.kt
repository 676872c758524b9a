package com.pelriren.wallet.ui.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.pelriren.money.satsFormatted
import com.pelriren.wallet.MainActivity
import com.pelriren.wallet.R

private const val MONEY_CHANNEL = "money"
private const val CLAIM_CHANNEL = "claim"
private const val STALLED_NOTE_ID = 0x53544C4C // "STLL"

/** The extra MainActivity reads to go home on a note's tap. */
private const val TAP_GOES_HOME = "com.pelriren.wallet.notify.TAP_GOES_HOME"

private fun Context.notes(): NotificationManager = getSystemService(NotificationManager::class.java)!!

/** Creates the "money received" channel; creating it again changes nothing. */
fun ensureMoneyChannel(context: Context) = context.notes().createNotificationChannel(
    NotificationChannel(MONEY_CHANNEL, context.getString(R.string.notify_channel_money_name), NotificationManager.IMPORTANCE_DEFAULT)
        .apply { description = context.getString(R.string.notify_channel_money_description) },
)

/** Creates the quiet "claiming payments" channel; creating it again changes nothing. */
fun ensureClaimChannel(context: Context) = context.notes().createNotificationChannel(
    NotificationChannel(CLAIM_CHANNEL, context.getString(R.string.notify_channel_claim_name), NotificationManager.IMPORTANCE_LOW)
        .apply { description = context.getString(R.string.notify_channel_claim_description) },
)

/** Opens the wallet's home when a note is tapped. */
private fun tapGoesHome(context: Context): PendingIntent = PendingIntent.getActivity(
    context, 0,
    Intent(context, MainActivity::class.java)
        .putExtra(TAP_GOES_HOME, true)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
)

private fun note(context: Context, channel: String, title: String) =
    NotificationCompat.Builder(context, channel)
        .setSmallIcon(R.drawable.ic_stat_pelriren)
        .setContentTitle(title)
        .setContentIntent(tapGoesHome(context))

/** The ongoing note a wake shows while it claims; it never shows an amount. */
fun claimingNote(context: Context): Notification =
    note(context, CLAIM_CHANNEL, context.getString(R.string.notify_channel_claim_name))
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build()

/** The app's own notes: money that landed, a claim that stalled, and taking them all down. */
class LocalNotes(private val context: Context) {
    /** One note per payment [key], showing what was received. */
    fun moneyLanded(key: String, amountMsat: Long) = post(
        key.hashCode(),
        note(context, MONEY_CHANNEL, context.getString(R.string.notify_channel_money_name))
            .setContentText(satsFormatted(amountMsat / 1000))
            .setAutoCancel(true)
            .build(),
    )

    /** A wake ended without claiming while the app was away. */
    fun wakeClaimStalled() = post(
        STALLED_NOTE_ID,
        note(context, CLAIM_CHANNEL, "a payment is still waiting — open pelriren to claim it")
            .setAutoCancel(true)
            .build(),
    )

    /** Takes down every note; true when none is left showing. */
    fun cancelAll(): Boolean = try {
        context.notes().cancelAll()
        context.notes().activeNotifications.isEmpty()
    } catch (e: RuntimeException) {
        false
    }

    private fun post(id: Int, n: Notification) {
        try {
            context.notes().notify(id, n)
        } catch (e: SecurityException) {
            // Posting without the notification permission is refused; the wallet goes on.
        }
    }
}
