package com.pelriren.wallet.ui.home

/**
 * How the "Manage channels" door fits the money row.
 */
internal enum class DoorFit {
    /** Room to spare: door side-by-side. */
    SideBySideRoomy,
    /** Side-by-side with little room to spare. */
    SideBySideTight,
    /** Cannot fit beside it: door below the state line. */
    Stacked,
}
