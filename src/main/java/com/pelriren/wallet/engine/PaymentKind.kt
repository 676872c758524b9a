package com.pelriren.wallet.engine

/**
 * What KIND of payment a ledger entry is. Anything not known is
 * carried as [Unknown], never mapped to a guess.
 */
public sealed interface PaymentKind {
    public data object Bolt11 : PaymentKind
    public data object Bolt12 : PaymentKind
    public data object Onchain : PaymentKind
    public data object Spontaneous : PaymentKind
    public data object Other : PaymentKind

    /** A kind string the seam does not know, kept as-is. */
    public data class Unknown(val raw: String) : PaymentKind

    public companion object {
        /**
         * Matching is exact and case-sensitive, so "Bolt11" becomes Unknown("Bolt11"). A new core
         * kind reaches the UI with its raw text rather than as Other.
         */
        public fun from(raw: String): PaymentKind = when (raw) {
            "bolt11" -> Bolt11
            "bolt12" -> Bolt12
            "onchain" -> Onchain
            "spontaneous" -> Spontaneous
            "other" -> Other
            else -> Unknown(raw)
        }
    }
}
