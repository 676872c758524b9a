package com.pelriren.wallet.ui.tai.worker

/** Envelope amounts as shown: msat in, the bare grouped sats figure out (callers add " sats"). */
object EnvelopeRender {
    /** Whole sats, rounded down: 1_250_999 msat reads "1,250". */
    fun sats(msat: Long): String = WorkerRender.grouped(msat / 1000L)
}
