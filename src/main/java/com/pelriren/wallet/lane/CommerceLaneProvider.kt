package com.pelriren.wallet.lane

import com.pelriren.wallet.CommerceLane

/** The ONE reference to the commerce lane's concrete type. */
object CommerceLaneProvider {
    /**
     * Callers depend only on CommerceLane; changing the lane means changing this line.
     */
    val lane: CommerceLane = SovereignLane
}
