package com.pelriren.wallet.ui.tai.worker

/** The envelope view: what was granted, what the hardware saw spent, and the baseline. */
data class EnvelopeAuthorityState(
    /** Granted amount, in msat. */
    val grantedMsat: Long,
    /** Hardware-observed spend, in msat. */
    val spentHwMsat: Long,
    /** The baseline; null while it has not been observed. */
    val baseline: EnvelopeBaseline?,
) {
    /**
     * This is true exactly while no baseline has been observed. Both msat fields still hold values
     * then.
     */
    val baselinePending: Boolean get() = baseline == null
}
