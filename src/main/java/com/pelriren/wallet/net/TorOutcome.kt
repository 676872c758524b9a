package com.pelriren.wallet.net

/**
 * Sealed, so a when over outcomes, as in record, needs no else branch.
 */
sealed interface TorOutcome {

    /** a launch that did not ask for Tor asks nothing of it */
    data object Off : TorOutcome

    /** bootstrapped; [port] is where the app-wide SOCKS5 proxy now listens */
    data class Up(val port: Int) : TorOutcome

    /** Tor was asked for and did not come up — said plainly, once */
    data class Refused(val sentence: String, val cause: Throwable?) : TorOutcome
}
