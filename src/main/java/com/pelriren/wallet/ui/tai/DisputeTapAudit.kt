package com.pelriren.wallet.ui.tai

/**
 * The bond and window declared for one turn.
 */
data class DisputeTapAudit(
    /** The bond in sats, or null when none is known. */
    val bondSats: Long?,
    /** Unix seconds the dispute window closes, or null when unknown. */
    val windowClosesAtUnix: Long?,
)
