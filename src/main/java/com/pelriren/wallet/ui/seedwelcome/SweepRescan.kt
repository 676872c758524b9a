package com.pelriren.wallet.ui.seedwelcome

/**
 * Outcome of a re-scan: [Fresh] carries the new scan session, [TimedOut]
 * carries the number of found families if known, [Failed] means the re-scan
 * did not run.
 */
sealed interface SweepRescan {
    data class Fresh(
        val session: Long,
    ) : SweepRescan

    /**
     * A null foundFamilies means unknown, distinct from zero families found.
     */
    data class TimedOut(
        val foundFamilies: Int?,
    ) : SweepRescan

    data object Failed : SweepRescan
}
