/*
 * Holds the Send flow's refusal strings: onchainRefusal picks among the four network and
 * unreadable messages by whether the address came from a bitcoin: link, while routePaste wraps
 * BIP21_EMPTY and OWN_OFFER in Refused routes.
 */
package com.pelriren.wallet.ui.send

/** User-facing refusal strings for the Send flow. */
object SendCopy {
    const val BIP21_UNREADABLE =
        "that link doesn't carry a readable bitcoin address — check where it came from"
    /**
     * Returned when a bitcoin: link has no lightning parameter and no non-empty address.
     */
    const val BIP21_EMPTY =
        "that link is empty — check what you copied"
    const val BIP21_WRONG_NETWORK =
        "that link carries a real bitcoin address — but for a different network than this wallet is on; check where it came from"
    const val BARE_WRONG_NETWORK =
        "that's a real bitcoin address — but for a different network than this wallet is on; check where it came from"
    const val BARE_UNREADABLE =
        "that doesn't read as an invoice, address, receiving code, or a name like sam@wallet.example — check what you copied"
    /**
     * Returned when the injected isOwnOffer check matches the pasted offer code.
     */
    const val OWN_OFFER =
        "that's this wallet's own receiving code — money can't pay itself; share it with someone else instead"
}
