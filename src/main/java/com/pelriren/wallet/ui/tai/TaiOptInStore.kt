package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.Flow

/**
 * Holds whether the user has opted in to TAI, and lets it be changed.
 */
interface TaiOptInStore {
    /**
     * A Flow, so collectors also see later changes made through set.
     */
    val enabled: Flow<Boolean>

    suspend fun set(on: Boolean)
}
