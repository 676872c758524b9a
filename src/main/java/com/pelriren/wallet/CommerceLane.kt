package com.pelriren.wallet

/**
 * A commerce lane. Every lane is inactive unless it says otherwise.
 */
interface CommerceLane {

    /** The lane's name. */
    val name: String

    /** Whether the lane is active; false by default. */
    val active: Boolean get() = false
}
