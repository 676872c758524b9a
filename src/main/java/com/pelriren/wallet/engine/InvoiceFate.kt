package com.pelriren.wallet.engine

/**
 * The fate of an invoice, read off the payment record ([InvoiceFate.of]).
 *
 * [Unknown] is the absence: the record holds no inbound payment for that
 * hash. It is not the same as "zero".
 */
sealed interface InvoiceFate {
    /** At least one inbound payment carries this hash and succeeded. */
    data object Settled : InvoiceFate

    /** Inbound payments exist for this hash, none succeeded, not all expired. */
    data object Pending : InvoiceFate

    /** Every inbound payment with this hash expired. */
    data object Expired : InvoiceFate

    /** No inbound payment for this hash is known to the record. */
    data object Unknown : InvoiceFate

    companion object {
        /**
         * Classify [paymentHash] against the recorded [Payment] history.
         *
         * - `Settled` — some inbound payment with this key succeeded
         * - `Expired` — inbound payments exist; none succeeded, all expired
         * - `Pending` — inbound payments exist; none succeeded, not all expired
         * - `Unknown` — blank hash, or no inbound payment for the hash
         */
        fun of(payments: List<Payment>, paymentHash: String): InvoiceFate {
            val wanted = paymentHash.trim().lowercase()
            // A blank hash returns early, otherwise it would match payments whose keys are also
            // blank.
            if (wanted.isEmpty()) return Unknown
            // Outbound payments that share the key are ignored, and keys are trimmed and
            // lowercased like the wanted hash.
            val ours = payments.filter { it.inbound && it.key.trim().lowercase() == wanted }
            if (ours.isEmpty()) return Unknown
            // Success wins over any mix, so one succeeded and one expired give Settled.
            if (ours.any { it.status == PaymentStatus.Succeeded }) return Settled
            // The list is non-empty here, so all() cannot be true for nothing.
            if (ours.all { it.status == PaymentStatus.Expired }) return Expired
            return Pending
        }
    }
}
