package com.pelriren.wallet.ui.tai

/** In-memory [TaiConsentStore] for the JVM — one slot per road. */
internal class InMemoryTaiConsentStore(vararg initial: TaiConsentRecord) : TaiConsentStore {

    /**
     * If two initial records share a road, associateBy keeps the last one.
     */
    private val records: MutableMap<TaiConsentRoad, TaiConsentRecord> =
        initial.associateBy { it.road }.toMutableMap()

    /** Writes across all roads — lets a test assert that a given transition did, or did not, touch the
     *  consent record. */
    var writes = 0
        private set

    override suspend fun read(road: TaiConsentRoad): TaiConsentRecord? = records[road]

    override suspend fun write(road: TaiConsentRoad, record: TaiConsentRecord?) {
        // A null record removes the road's slot, so a later read returns null. It still counts as
        // one write.
        writes++
        if (record == null) records.remove(road) else records[road] = record
    }
}
