package com.pelriren.wallet.ui.tai.wallet

/**
 * A token occurrence in template text, `start..end` (end exclusive); [token]
 * is null when the span does not parse.
 */
data class WalletTokenSpan(
    val start: Int,
    val end: Int,
    val token: WalletToken?,
)
