package com.pelriren.wallet.ui.tai

/// A summary of what tai remembers: counts and the facts themselves.
///
/// [turnCount] == 0 is the empty case.
data class TaiMemoryDigest(
    val turnCount: Int,
    /// Size of the turn transcript, in bytes.
    val transcriptBytes: Int,
    val pinnedCount: Int,
    val quarantinedCount: Int,
    val facts: List<TaiFact>,
) {
    /**
     * Derived from the two counts, not from facts.size.
     */
    val factCount: Int get() = pinnedCount + quarantinedCount
}
