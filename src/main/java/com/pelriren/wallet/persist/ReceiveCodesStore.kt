package com.pelriren.wallet.persist

import kotlinx.coroutines.flow.Flow

/**
 * Persistent home of the saved receiving codes (the bolt11 and the BIP-353
 * code kept together as one pair).
 */
interface ReceiveCodesStore {

    /** Flow of the saved pair; null when no pair is saved. */
    val codes: Flow<ReceiveCodes?>

    /** Save both the bolt11 and the BIP-353 code together. */
    suspend fun save(codes: ReceiveCodes)

    /** Delete the saved pair. */
    suspend fun erase()
}
