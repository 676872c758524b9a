package com.pelriren.wallet.ui.tai

/** A settable [EnvelopeGate] for tests: [remaining] stands in for the wallet balance, in msat. Change it
 *  between a classification and a filing to exercise the re-gate. */
internal class InMemoryEnvelopeGate(var remaining: Long? = null) : EnvelopeGate {
    /**
     * Read at call time, so a change made after classification is seen by the next call.
     */
    override fun remainingMsat(): Long? = remaining
}
