/*
 * Closed set of per-step wallet results; being sealed, it lets a when expression over them be
 * checked for exhaustiveness.
 */
package com.pelriren.wallet.ui.tai.wallet

/** A single step's output. */
sealed interface WalletOutput {
    data class Rows(val rows: List<WalletOutRow>) : WalletOutput
    data class Snapshot(val snapshot: WalletBalanceSnapshot) : WalletOutput
    data class Scalars(val scalars: List<WalletScalar>) : WalletOutput
    /**
     * Nullable changePct and diff let a comparison carry only a verdict.
     */
    data class CompareResult(val verdict: String, val changePct: Double?, val diff: WalletScalar?) : WalletOutput
    data class ShareResult(val pct: Double?) : WalletOutput
    data object InvalidStep : WalletOutput
}
