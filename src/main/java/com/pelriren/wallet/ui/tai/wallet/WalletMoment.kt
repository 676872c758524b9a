/*
 * Offers the wallet card only when the lane declares a contract, is still off, wasn't declined
 * this session, shows no card, has no turn running, and the message matches.
 */
package com.pelriren.wallet.ui.tai.wallet

object WalletMoment {
    fun shouldOffer(
        message: String,
        walletLaneContract: Int?,
        laneEnabled: Boolean,
        declinedThisSession: Boolean,
        cardAlreadyShowing: Boolean,
        turnInFlight: Boolean,
    ): Boolean {
        if (WalletLane.declaredContract(walletLaneContract) == null) return false
        if (laneEnabled || declinedThisSession || cardAlreadyShowing || turnInFlight) return false
        return WalletIntent.matches(message)
    }
}
