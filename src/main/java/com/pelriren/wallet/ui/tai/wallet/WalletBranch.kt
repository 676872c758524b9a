package com.pelriren.wallet.ui.tai.wallet

/** One labeled sub-answer of a {@code compare}/{@code share}. */
data class WalletBranch(val name: String, val text: String)
