package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.engine.InvoiceFate
import com.pelriren.wallet.engine.WalletEngine
import java.util.concurrent.CancellationException

/**
 * Resolves what became of a bolt11 invoice: bolt11 in, payment hash resolved,
 * the node's own ledger consulted, and one of four plain verdicts out.
 *
 * A blank or unparseable invoice is a [Verdict.InFlight]: when the engine
 * throws or returns a blank hash, this turns that uncertainty into the safe
 * answer — keep the stake parked — instead of guessing an outcome.
 */
object WorkerFate {
    /** The four outcomes a resolver can report. */
    sealed interface Verdict {
        /** The invoice was paid. */
        data object Settled : Verdict

        /** The invoice timed out unpaid. */
        data object ExpiredUnsettled : Verdict

        /** Still waiting, or the outcome could not be determined. */
        data object InFlight : Verdict

        /** The engine does not know the invoice. */
        data object Unknown : Verdict
    }

    /**
     * The resolver backed by [engine]. A given payment hash is used as is;
     * otherwise the hash is decoded from the bolt11. Any failure other than
     * cancellation resolves to [Verdict.InFlight].
     */
    fun over(engine: WalletEngine): suspend (bolt11: String, paymentHash: String?) -> Verdict = { bolt11, paymentHash ->
        try {
            // A blank given hash is treated as absent, so the hash is decoded from the bolt11
            // instead. A blank decoded hash leaves it null.
            val hash = paymentHash?.takeIf(String::isNotBlank)
                ?: engine.decodeBolt11(bolt11).paymentHash.takeIf(String::isNotBlank)
            when {
                // With no usable hash the ledger cannot be asked, so the stake stays parked.
                hash == null -> Verdict.InFlight
                else -> when (engine.invoiceFate(hash)) {
                    InvoiceFate.Settled -> Verdict.Settled
                    InvoiceFate.Expired -> Verdict.ExpiredUnsettled
                    // A pending invoice and an undeterminable one report the same verdict.
                    InvoiceFate.Pending -> Verdict.InFlight
                    InvoiceFate.Unknown -> Verdict.Unknown
                }
            }
        } catch (cancelled: CancellationException) {
            // Rethrown so cancelling the caller still stops it. Without this, the catch below
            // would swallow cancellation as InFlight.
            throw cancelled
        } catch (uncertain: Exception) {
            Verdict.InFlight
        }
    }
}
