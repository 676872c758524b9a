/*
 * Converts wallet engine data into the snapshot the wallet UI reads. Payment statuses and kinds
 * become lowercase wire strings, payments become WalletPaymentRecord values, balances become
 * figures, and sidecar names become contacts. take reads history and balances first, then the
 * sidecar, and builds one snapshot marked complete. An engine failure returns UNLOADED instead,
 * while a sidecar failure only empties the notes, contacts and counterparties.
 */
package com.pelriren.wallet.ui.tai.wallet

import com.pelriren.wallet.engine.Balances
import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.engine.PaymentKind
import com.pelriren.wallet.engine.PaymentStatus
import com.pelriren.wallet.engine.WalletEngine
import com.pelriren.wallet.ui.contacts.SidecarSnapshot
import com.pelriren.wallet.ui.contacts.SidecarStore
import java.util.concurrent.CancellationException

object WalletLedgerSnapshots {
    fun statusWire(status: PaymentStatus): String =
        when (status) {
            PaymentStatus.Pending -> "pending"
            PaymentStatus.Succeeded -> "succeeded"
            PaymentStatus.Failed -> "failed"
            PaymentStatus.Expired -> "expired"
            is PaymentStatus.Unknown -> status.raw
        }

    fun kindWire(kind: PaymentKind): String =
        when (kind) {
            PaymentKind.Bolt11 -> "bolt11"
            PaymentKind.Bolt12 -> "bolt12"
            PaymentKind.Onchain -> "onchain"
            PaymentKind.Spontaneous -> "spontaneous"
            PaymentKind.Other -> "other"
            is PaymentKind.Unknown -> kind.raw
        }

    fun record(p: Payment): WalletPaymentRecord =
        WalletPaymentRecord(
            key = p.key,
            inbound = p.inbound,
            status = statusWire(p.status),
            amountMsat = p.amountMsat,
            kind = kindWire(p.kind),
            unixTimestamp = p.unixTimestamp,
            payerNote = p.payerNote,
            skimmedMsat = p.skimmedMsat,
        )

    /**
     * Null balances stay null, so a snapshot can carry payments without figures.
     */
    fun figures(b: Balances?): WalletBalanceFigures? =
        b?.let {
            WalletBalanceFigures(
                onchainSats = it.onchainSats,
                spendableOnchainSats = it.spendableOnchainSats,
                lightningSats = it.lightningSats,
            )
        }

    fun contacts(s: SidecarSnapshot): List<WalletContact> =
        s.names.map { (address, name) -> WalletContact(name = name, offer = address) }

    /**
     * Cancellation is rethrown in both try blocks, so a cancelled coroutine stops here instead of
     * being reported as an unloaded or annotation-free ledger.
     */
    internal suspend fun take(engine: WalletEngine, sidecar: SidecarStore?): WalletLedgerSnapshot {
        val history: List<Payment>
        val funds: Balances?
        try {
            history = engine.paymentHistory()
            funds = engine.balances()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any other error from either engine call discards both reads, so history without
            // balances, or balances without history, is never returned.
            return WalletLedgerSnapshot.UNLOADED
        }
        // A missing or failing sidecar only costs the annotations, not the ledger.
        val side = try {
            sidecar?.snapshot() ?: SidecarSnapshot.EMPTY
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            SidecarSnapshot.EMPTY
        }
        val payments = history.map(::record)
        val fundsFigures = figures(funds)
        return WalletLedgerSnapshot(
            payments = payments,
            figures = fundsFigures,
            complete = true,
            ownerNotes = side.notes,
            contacts = contacts(side),
            sentTo = side.counterparties,
        )
    }
}
