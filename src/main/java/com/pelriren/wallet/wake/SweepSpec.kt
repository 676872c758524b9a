package com.pelriren.wallet.wake

/** The requirements of the periodic background sweep. */
data class SweepSpec(
    val periodMillis: Long,
    val network: SweepNetwork,
    val budgetMillis: Long,
    val survivesReboot: Boolean,
) {
    /**
     * 15L * 60 * 1000 = 900,000 ms; the L on the first factor keeps the product a Long.
     * BUDGET_MILLIS is 60,000 ms, one minute.
     */
    companion object {
        /** The time allowed for one sweep. */
        const val BUDGET_MILLIS = 60_000L
        /** The sweep period: 15 minutes. */
        const val PERIOD_FLOOR_MILLIS = 15L * 60 * 1000
    }
}

/** The sweep to schedule, or `null` while the app is in the foreground. */
fun sweepRequest(foreground: Boolean): SweepSpec? =
    if (foreground) null else SweepSpec(
        periodMillis = SweepSpec.PERIOD_FLOOR_MILLIS,
        network = SweepNetwork.Connected,
        budgetMillis = SweepSpec.BUDGET_MILLIS,
        survivesReboot = true,
    )
