package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Watches a dispute-tap pending and clears it when its expiry passes while it is still
 * the current pending — the deadline is judged against the local clock in epoch seconds.
 * Clearing bumps the owner counter and clears the ticket both in memory and on disk.
 */
internal class DisputeTapPendingWatcher(
    private val pending: DisputeTapPending,
    private val model: TaiChatModel,
) : suspend (CoroutineScope) -> Unit {
    /** The body — waits until the expiry passes, then clears state if still pending. */
    override suspend fun invoke(scope: CoroutineScope) {
        val secondsLeft = DisputeTapWindow.waitSecondsUntil(pending.expiresAtUnix, model.nowEpochSeconds())
        // Example: a result of 90 sleeps 90 000 ms; zero or less means the expiry has passed, so
        // there is no wait.
        if (secondsLeft > 0) delay(secondsLeft * 1000L)
        if (model._disputePending.value != pending) return // resolved or superseded
        model.disputeExpiry = null
        model.disputeOwner = ++model.disputeOwner
        model._disputeStatus.value =
            "no result came back for the answer you sent for a check. " +
                "Nothing more was spent on it, and you can send another answer now."
        model.disputeStore?.clearPending()
    }
}
