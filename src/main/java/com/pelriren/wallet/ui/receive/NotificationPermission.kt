/*
 * Lists the notification permission states that NotificationAsk.whenReceiving checks.
 */
package com.pelriren.wallet.ui.receive

enum class NotificationPermission {
    /**
     * Only this state lets whenReceiving ask, and only without remote wake.
     */
    NotDetermined,
    Granted,
    Denied,
}
