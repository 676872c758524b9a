package com.pelriren.wallet.ui.tai

/**
 * The transform for combining a `disputeTapRecord` flow and a `disputeBookTorn` flow
 * into an emitted `Pair`. Unconditional: every emission passes through unchanged so the
 * record-and-torn-flag pair lands together for collector observation.
 */
internal class DisputeTapRecordPairing : suspend (DisputeTapRecord, Boolean) -> Pair<DisputeTapRecord, Boolean> {
    /**
     * @return [record] paired with [torn] as an emitted `(DisputeTapRecord, Boolean)`.
     */
    override suspend fun invoke(record: DisputeTapRecord, torn: Boolean) = record to torn
}
