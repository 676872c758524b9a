package com.pelriren.wallet.ui.tai.wallet

/**
 * Raw on-device input for the counterparty index ({@link WalletCounterparty#index}): a saved
 * contact's name and offer.
 */
data class WalletContact(val name: String, val offer: String)
