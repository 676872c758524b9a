package com.pelriren.wallet.ui.tai

/** Trim oldest turns until the transcript's total byte footprint fits
 * 512 KiB. Keeps at least the latest turn even if a single turn
 * is somehow larger than the ceiling — a user must always be able to see the
 * last turn, even if it is alone above the watermark. */
internal object TaiTranscriptPruning {
    /** Drop oldest turns (in place) until the summed turn bytes are at most
     * 512 KiB or only one turn remains. Returns whether anything
     * was dropped. */
    fun prune(turns: MutableList<TaiTurn>): Boolean {
        var dropped = false
        var total = turns.sumOf { TaiMemoryModel.turnBytes(it) }
        // 524288 is 512 × 1024. Three 300 KiB turns total 900 KiB, and dropping two leaves 300
        // KiB. The size check keeps the last turn.
        while (total > TaiMemoryModel.TRANSCRIPT_CAP_BYTES && turns.size > 1) {
            val removed = turns.removeAt(0)
            total -= TaiMemoryModel.turnBytes(removed)
            dropped = true
        }
        return dropped
    }
}
