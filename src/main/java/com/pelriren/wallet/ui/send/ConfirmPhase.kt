/*
 * Enumerates the states of the send confirm flow as a closed set; Broadcast and Unverified carry a
 * transaction id, and Failed carries a reason.
 */
package com.pelriren.wallet.ui.send

/**
 * The phase of the send confirm flow.
 */
sealed interface ConfirmPhase {
    data object Reviewing : ConfirmPhase
    data object Sending : ConfirmPhase
    data class Broadcast(val txid: String) : ConfirmPhase
    data object StillPending : ConfirmPhase
    data object Succeeded : ConfirmPhase
    data class Unverified(val txid: String) : ConfirmPhase
    data class Failed(val reason: String) : ConfirmPhase
}
