package com.pelriren.wallet.engine

/**
 * The wallet engine's lifecycle.
 *
 *   Idle        -> nothing started
 *   NeedsSetup  -> no identity yet
 *   Starting    -> the engine is booting
 *   Syncing     -> the engine is syncing
 *   Ready       -> writes and reads allowed
 *   Failed      -> boot failed; [Failed.why] keeps the cause
 */
sealed interface EngineState {
    data object Idle : EngineState
    data object NeedsSetup : EngineState
    data object Starting : EngineState
    data object Syncing : EngineState
    /**
     * The gates test this with ==, which holds because a data object has one instance.
     */
    data object Ready : EngineState
    /**
     * This is the only state with a payload, and the gates pass why through couldNotStart.
     */
    data class Failed(val why: String) : EngineState
}
