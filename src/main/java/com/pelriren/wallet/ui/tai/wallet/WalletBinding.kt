package com.pelriren.wallet.ui.tai.wallet

/** One named, typed binding of a wallet result. */
data class WalletBinding(val kind: String, val value: String)
