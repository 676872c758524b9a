package com.pelriren.wallet.ui.tai.worker

// The single caption computation for the worker identity line.
object WorkerIdentityCaption {
    fun text(
        deliveredPubkey: String?,
        refusalSentence: String?,
        // The book's latest refusal sentence, verbatim, when one is waiting
        // there; it takes precedence over everything else.
        bookRefusal: String? = null,
    ): String = bookRefusal
        ?: refusalSentence
        ?: if (deliveredPubkey != null) DERIVED else STANDALONE

    const val DERIVED = "tai's worker identity: derived from this wallet"
    const val STANDALONE = "tai's worker identity: its own for now — switches to " +
        "this wallet's when connected"

    // The fingerprint the delivered pubkey is named by: the key itself, with
    // no derived hash or short code.
    fun fingerprint(pubkey: String): String = pubkey
}
