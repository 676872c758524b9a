package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.FlowCollector

/**
 * Watches the hiring toggle and, when it is OFF while a hire offer is on the table,
 * takes that offer down and tells the user why.
 */
internal class OfferShutoffCollector(private val model: TaiChatModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Only a false value acts; turning hiring back on never restores a withdrawn offer.
        if (!value) {
            // Withdraw a waiting dig-deeper offer.
            if (model._digDeeperOffer.value != null) {
                model._digDeeperOffer.value = null
                model._digDeeperStatus.value =
                    "hiring is off now — nothing was asked and nothing was spent. " +
                        "Turn it back on in Companion if you want tai to hire."
            }
            // Same teardown for a waiting hekte-moment offer.
            if (model._hekteMomentOffered.value) {
                model._hekteMomentOffered.value = false
                // The budget is cleared together with the flag so neither outlives the offer.
                model._hekteMomentBudgetSat.value = null
                // If both offers were up, the same message is simply set twice.
                model._digDeeperStatus.value =
                    "hiring is off now — nothing was asked and nothing was spent. " +
                        "Turn it back on in Companion if you want tai to hire."
            }
        }
    }
}
