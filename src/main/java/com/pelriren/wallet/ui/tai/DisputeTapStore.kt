package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.Flow

/**
 * Storage for the [DisputeTapRecord].
 */
interface DisputeTapStore {

    /** The ledger, or [DisputeTapRecord.EMPTY] if none recorded yet. */
    val record: Flow<DisputeTapRecord>

    /** True iff a record was present but could not be read. */
    val unreadable: Flow<Boolean>

    /** Records that a dispute for [turnId] was filed, pending until [expiresAtUnix]. */
    suspend fun recordFiled(turnId: String, expiresAtUnix: Long)

    /** Releases the pending dispute for [turnId]. */
    suspend fun release(turnId: String)

    /** Clears the one pending slot only, preserving tapped ids. */
    suspend fun clearPending()

    /** Erases everything stored. */
    suspend fun clearAll()
}
