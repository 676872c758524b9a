package com.pelriren.wallet.ui.send

/**
 * What a paste proposes: a plan to review, never an action taken.
 */
sealed interface SendPlan {
    data class Invoice(val invoice: String) : SendPlan
    data class Offer(val offer: String) : SendPlan
    /**
     * A null prefillSats means no amount comes with the address.
     */
    data class Onchain(val address: String, val prefillSats: Long?) : SendPlan
}
