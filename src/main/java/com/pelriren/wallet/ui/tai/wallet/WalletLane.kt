package com.pelriren.wallet.ui.tai.wallet

/**
 * Wallet-side lane contract check.
 */
object WalletLane {
    /** The only lane contract this wallet speaks. */
    const val CONTRACT_VERSION = 1

    /** The contract the host claims if it is exactly [CONTRACT_VERSION], otherwise null. */
    fun declaredContract(raw: Int?): Int? =
        if (raw == CONTRACT_VERSION) raw else null
}
