package com.pelriren.wallet.engine

/**
 * Where a payment's lifecycle stands.
 *
 * **Unknown is a real state**: a status string the seam does not yet
 * know is kept as-is, never coerced to Pending/Failed.
 */
public sealed interface PaymentStatus {
    public data object Pending : PaymentStatus
    public data object Succeeded : PaymentStatus
    public data object Failed : PaymentStatus
    public data object Expired : PaymentStatus

    /** A status string the seam does not yet know, kept as-is. */
    public data class Unknown(val raw: String) : PaymentStatus

    public companion object {
        /**
         * Matching is exact and case-sensitive, so "Succeeded" becomes Unknown("Succeeded") and
         * keeps its raw text. It is never treated as a finished or failed payment.
         */
        public fun from(raw: String): PaymentStatus = when (raw) {
            "pending" -> Pending
            "succeeded" -> Succeeded
            "failed" -> Failed
            "expired" -> Expired
            else -> Unknown(raw)
        }
    }
}
