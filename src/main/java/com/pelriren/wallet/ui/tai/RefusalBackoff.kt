package com.pelriren.wallet.ui.tai

/**
 * The refusal backoff schedule: one second doubling per consecutive refusal, capped at thirty.
 */
object RefusalBackoff {
    const val FLOOR_MILLIS = 1_000L
    const val CEILING_MILLIS = 30_000L

    /** The backoff owed after `refusals` consecutive refusals (zero before the first). */
    fun scheduleMillis(refusals: Int): Long {
        if (refusals <= 0) return 0L
        // Capping at 20 doublings keeps the shift from overflowing on huge counts. From refusal 6
        // on (1000 shl 5 = 32000) the ceiling already binds: 1→1000, 3→4000, 6→30000.
        val doublings = (refusals - 1).coerceAtMost(20)
        return (FLOOR_MILLIS shl doublings).coerceAtMost(CEILING_MILLIS)
    }

    /**
     * The compose-wait sleep: the schedule plus jitter in [0, 0.5×], capped at the ceiling and
     * at half the deadline.
     */
    fun waitMillis(refusals: Int, deadlineSecs: Long, jitter: Double): Long {
        val base = scheduleMillis(refusals)
        if (base == 0L) return 0L
        // Half the base is taken in whole milliseconds. For example, base 4000 with jitter 0.5
        // gives 4000 + 1000 = 5000.
        val jittered = base + (base / 2 * jitter.coerceIn(0.0, 1.0)).toLong()
        // A 6-second deadline caps the wait at 3000. A zero or negative deadline makes the wait 0.
        val halfDeadline = (deadlineSecs.coerceAtLeast(0L) * 1_000L) / 2
        return jittered.coerceAtMost(CEILING_MILLIS).coerceAtMost(halfDeadline)
    }
}
