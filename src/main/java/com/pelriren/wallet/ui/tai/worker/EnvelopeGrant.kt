package com.pelriren.wallet.ui.tai.worker

/**
 * A grant: the capacity to draw down. Amount in SATS (the grant's denomination — the
 * grant-screen field).
 */
data class EnvelopeGrant(
    val amountSats: Long,
    val period: EnvelopePeriod,
    val purpose: String,
    /** Unix seconds. */
    val grantedAt: Long,
    /** Baseline stamped at grant install; `null` while it is still pending. */
    val baseline: EnvelopeBaseline? = null,
) {
    /** The denomination pivot: sats (wire) → msats (ledger accounting). */
    val amountMsat: Long get() = EnvelopeMath.satsToMsat(amountSats)

    /** `true` while no baseline has been stamped (see [baseline]). */
    val baselinePending: Boolean get() = baseline == null
}
