package com.pelriren.wallet.ui.send

/** The kind of payment target recognized in the Send input. */
sealed interface PasteRoute {
    /**
     * A data object with no fields, so every Empty is the same single instance and compares equal.
     */
    data object Empty : PasteRoute
    /** An on-chain address, optionally from a BIP21 URI with a prefilled amount. */
    data class OnchainCandidate(
        val address: String,
        val prefillSats: Long?,
        val fromBip21: Boolean,
    ) : PasteRoute
    /** A Lightning BOLT11 invoice. */
    data class Invoice(val invoice: String) : PasteRoute
    /** A Lightning address of the form name@domain. */
    data class LnAddress(val name: String, val domain: String) : PasteRoute {
        /**
         * Recomputed on every read by joining name and domain with one "@", the name@domain form.
         */
        val id: String get() = "$name@$domain"
    }
    /** An LNURL-withdraw link. */
    data class Withdraw(val url: String) : PasteRoute
    /** Input that was refused, with the sentence to show. */
    data class Refused(val sentence: String) : PasteRoute
    /** A BOLT12 offer (`lno1…`). */
    data class Offer(val offer: String) : PasteRoute
}
