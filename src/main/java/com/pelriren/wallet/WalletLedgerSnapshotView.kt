/*
 * Builds the wallet ledger view from a snapshot of engine and sidecar, and overlays the payout
 * notes keyed by payment when there are any.
 */
package com.pelriren.wallet

import com.pelriren.wallet.ui.tai.wallet.WalletLedgerSnapshots
import com.pelriren.wallet.ui.tai.wallet.WalletLedgerView

internal suspend fun AppModel.walletLedgerSnapshot(): WalletLedgerView {
    val view = WalletLedgerSnapshots.take(engine, sidecar)
    val notes = workerStores.payout.notesByPaymentKey()
    return if (notes.isEmpty()) view else WalletLedgerViewWithNotes(view, notes)
}
