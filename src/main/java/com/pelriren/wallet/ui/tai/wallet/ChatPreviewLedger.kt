package com.pelriren.wallet.ui.tai.wallet

/** Hands the given preview ledger back unchanged. */
internal fun chatPreviewLedger(ledger: WalletLedgerView): suspend () -> WalletLedgerView = { ledger }
