package com.pelriren.wallet.wake

import kotlinx.coroutines.flow.StateFlow

/**
 * The contract behind the wake setup screen: its distributor list, its measured facts and
 * the distributor choice.
 */
interface WakeSurface {
    /** Live measured facts — the one source every wake sentence renders from. */
    val facts: StateFlow<WakeFacts>

    /** UnifiedPush distributors installed on the phone, listed by name. */
    val distributors: List<WakeDistributor>

    /** The chosen distributor's package, or null. */
    val chosenDistributor: StateFlow<String?>

    /** Choose a distributor. Returns a one-line outcome for the screen. */
    fun chooseDistributor(packageName: String): String

    /** Forget the chosen distributor. Returns a one-line outcome for the screen. */
    fun forgetDistributor(): String

    /** The persistent-connection drill-down; null when the build has none. */
    val persistent: PersistentSurface?
        get() = null
}
