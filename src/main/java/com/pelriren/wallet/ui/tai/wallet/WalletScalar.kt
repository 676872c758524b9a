package com.pelriren.wallet.ui.tai.wallet

/** One bare scalar the wallet computed, with its unit. */
data class WalletScalar(val unit: WalletUnit, val value: Double)
