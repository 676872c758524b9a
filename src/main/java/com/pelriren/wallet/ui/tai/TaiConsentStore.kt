package com.pelriren.wallet.ui.tai

/** Reads and writes the consent record, one per road. */
interface TaiConsentStore {
    /** The road's record, or null when none is kept. */
    suspend fun read(road: TaiConsentRoad): TaiConsentRecord?
    suspend fun write(road: TaiConsentRoad, record: TaiConsentRecord?)
}
