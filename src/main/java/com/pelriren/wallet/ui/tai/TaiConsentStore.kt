package com.pelriren.wallet.ui.tai

/** Reads and writes the consent record, one per road. */
interface TaiConsentStore {
    /**
     * Returns a record for every road, since the type admits no null.
     */
    suspend fun read(road: TaiConsentRoad): TaiConsentRecord
    suspend fun write(road: TaiConsentRoad, record: TaiConsentRecord)
}
