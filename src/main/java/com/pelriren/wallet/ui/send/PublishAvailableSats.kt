package com.pelriren.wallet.ui.send

import com.pelriren.wallet.engine.Balances

/** Publishes the spendable on-chain balance, null when [balances] is null. */
suspend fun publishAvailableSats(model: ConfirmModel, balances: Balances?) {
    // Null balances clear the figure to null instead of keeping the last value.
    model._availableSats.value = balances?.spendableOnchainSats
}
