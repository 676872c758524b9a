package com.pelriren.wallet.wake

import kotlinx.coroutines.flow.Flow

/** The handle on the periodic background sweep. */
interface SweepArm {
    /** Schedules the periodic sweep. */
    fun arm()

    /** Cancels the periodic sweep. */
    fun disarm()

    /** Whether the periodic sweep is currently scheduled. */
    val armed: Flow<Boolean>
}
