/*
 * Models sweep confirmation phases as a sealed set, so exhaustive when-expressions must handle
 * each case.
 */
package com.pelriren.wallet.ui.seedwelcome

sealed interface SweepConfirmPhase {
    data object Quoting : SweepConfirmPhase

    data object Reviewing : SweepConfirmPhase

    data object Sweeping : SweepConfirmPhase

    data class Swept(
        val txid: String,
    ) : SweepConfirmPhase

    data class Failed(
        val reason: String,
    ) : SweepConfirmPhase
}
