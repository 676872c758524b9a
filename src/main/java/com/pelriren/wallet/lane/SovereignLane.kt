package com.pelriren.wallet.lane

import com.pelriren.wallet.CommerceLane

/**
 * The floor lane: the explicit empty band. Kept as a named object so the band
 * is present and empty.
 */
object SovereignLane : CommerceLane {
    /**
     * Only name is overridden; every other CommerceLane member keeps its default.
     */
    override val name: String = "sovereign"
}
