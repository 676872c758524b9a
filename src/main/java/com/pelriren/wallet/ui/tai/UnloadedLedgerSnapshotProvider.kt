package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wallet.WalletLedgerSnapshot

/** The provider for the per-turn spend ledger; always yields the unloaded snapshot. */
internal class UnloadedLedgerSnapshotProvider : suspend () -> WalletLedgerSnapshot {
    /**
     * @return the sentinel "nothing loaded" ledger snapshot.
     */
    override suspend fun invoke() = WalletLedgerSnapshot.UNLOADED
}
