package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.delay

/**
 * Sleep until the dispute window may have closed, then recompute the buttons.
 * The sleep length comes from [DisputeTapWindow.wakeSecondsUntil].
 */
internal suspend fun TaiChatModel.waitThenRecomputeDisputeTappable(edge: Long, now: Long) {
    // wakeSecondsUntil answers seconds and delay takes milliseconds, so 4 s sleeps 4_000 ms.
    delay(DisputeTapWindow.wakeSecondsUntil(edge, now) * 1_000)
    disputeWindowWake = null
    // Mark the window as woken only when the clock reached the edge or still reads the arming time.
    val landedAt = nowEpochSeconds()
    disputeWindowWokeFor = if (landedAt >= edge || landedAt == now) edge else null
    // Runs last so it sees the cleared wake and the new woken edge.
    recomputeDisputeTappable()
}
