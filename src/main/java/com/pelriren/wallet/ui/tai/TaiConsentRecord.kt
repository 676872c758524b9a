package com.pelriren.wallet.ui.tai

/**
 * One road's recorded acceptance.
 *
 *  - [road] the road the record is for.
 *  - [version] the consent version accepted for that road.
 *  - [acceptedAt] when acceptance was recorded, in epoch seconds.
 */
data class TaiConsentRecord(
    val road: TaiConsentRoad,
    val version: Int,
    val acceptedAt: Long,
)
