package com.pelriren.wallet.ui.receive

/**
 * Decides when to ask for the notification permission.
 */
object NotificationAsk {
    fun atLaunch(remoteWakeConfigured: Boolean): Boolean = remoteWakeConfigured

    /**
     * Complements atLaunch: asks here only when the launch ask was skipped and no answer exists
     * yet.
     */
    fun whenReceiving(
        remoteWakeConfigured: Boolean,
        status: NotificationPermission,
    ): Boolean = !remoteWakeConfigured && status == NotificationPermission.NotDetermined
}
