package com.pelriren.wallet

import com.pelriren.wallet.ui.tai.wallet.WalletLedgerSnapshot
import com.pelriren.wallet.ui.tai.wallet.WalletLedgerView

/**
 * Wraps a core [WalletLedgerSnapshot] to overlay the payout job notes keyed by payment. Every other
 * field delegates unchanged to the snapshot.
 */
internal class WalletLedgerViewWithNotes(
    snapshot: WalletLedgerSnapshot,
    private val notes: Map<String, String>,
) : WalletLedgerView by snapshot {
    /**
     * Replaces the snapshot's own payout notes outright; nothing is merged from it.
     */
    override fun payoutNotes() = notes
}
