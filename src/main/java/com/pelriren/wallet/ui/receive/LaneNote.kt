package com.pelriren.wallet.ui.receive

/**
 * The note the receive screen shows about the state of the receive lane.
 */
sealed interface LaneNote {
    /**
     * Sealed with four objects, so an exhaustive `when` needs no else branch.
     */
    data object Pending : LaneNote

    data object Unreachable : LaneNote

    data object JoinsLater : LaneNote

    data object OnTheCode : LaneNote
}
