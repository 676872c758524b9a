package com.pelriren.wallet.ui.tai

// The road this phone uses to talk to its Tai: either the user's own home on
// this LAN, or a relay reached at a base address.
sealed interface TaiRoad {
    /* The user's own running pelriren home, on this LAN. */
    data object Lan : TaiRoad

    /**
     * A relay road reached at [base]; [firstParty] tells whether it is a pelriren relay.
     */
    data class Relay(val base: String, val firstParty: Boolean) : TaiRoad
}
