package com.pelriren.wallet.ui.tai

/// What was found after erasing tai's memory: whether the facts and the
/// transcript are gone. Only when both are is the memory [gone].
data class TaiMemoryEraseVerdict(
    val factsGone: Boolean,
    val transcriptGone: Boolean,
) {
    /**
     * If either the facts or the transcript is left behind, the memory is not gone.
     */
    val gone: Boolean get() = factsGone && transcriptGone
}
