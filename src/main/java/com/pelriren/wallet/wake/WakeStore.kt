/*
 * Suspending load and save of the wake path's remembered state.
 */
package com.pelriren.wallet.wake

interface WakeStore {
    suspend fun load(): WakeState

    suspend fun save(state: WakeState)
}
