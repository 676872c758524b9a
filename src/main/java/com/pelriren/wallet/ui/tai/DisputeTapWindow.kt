package com.pelriren.wallet.ui.tai

/**
 * Clock math for dispute taps: whether an audit's window is still open, and saturating waits up to a given instant.
 */
object DisputeTapWindow {

    /** Upper bound, in seconds, of [waitSecondsUntil]. */
    const val RESULT_HORIZON_SECS = 86_400L

    /** Upper bound, in seconds, of [wakeSecondsUntil]. */
    const val MAX_WAKE_SECS = 31_622_400L

    /**
     * Is the audit's window still open at [nowUnix]? A null audit or an unknown close time reads as closed; the
     * close second itself counts as closed.
     */
    fun isOpen(audit: DisputeTapAudit?, nowUnix: Long): Boolean {
        val closes = audit?.windowClosesAtUnix ?: return false
        return nowUnix < closes
    }

    /** Seconds from [nowUnix] until [expiresAtUnix], clamped to 0..[RESULT_HORIZON_SECS]. */
    fun waitSecondsUntil(expiresAtUnix: Long, nowUnix: Long): Long {
        val delta = try {
            // subtractExact throws instead of wrapping, so instants far apart cannot flip sign
            // before the clamp.
            Math.subtractExact(expiresAtUnix, nowUnix)
        } catch (_: ArithmeticException) {
            // Opposite-sign overflow: the two instants are more than Long.MAX_VALUE apart. Saturate to the ordering.
            if (expiresAtUnix > nowUnix) Long.MAX_VALUE else Long.MIN_VALUE
        }
        // A past expiry gives 0; one two days out gives 86,400.
        return delta.coerceIn(0L, RESULT_HORIZON_SECS)
    }

    /** Seconds from [nowUnix] until [edgeUnix], clamped to 0..[MAX_WAKE_SECS]. */
    fun wakeSecondsUntil(edgeUnix: Long, nowUnix: Long): Long {
        val delta = try {
            Math.subtractExact(edgeUnix, nowUnix)
        } catch (_: ArithmeticException) {
            // Opposite-sign overflow: the two instants are more than Long.MAX_VALUE apart. Saturate to the ordering.
            if (edgeUnix > nowUnix) Long.MAX_VALUE else Long.MIN_VALUE
        }
        // A past edge gives 0; 31,622,400 s is 366 × 86,400 s, so any later edge is capped there.
        return delta.coerceIn(0L, MAX_WAKE_SECS)
    }
}
