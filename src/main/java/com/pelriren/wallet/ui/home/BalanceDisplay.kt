package com.pelriren.wallet.ui.home

/**
 * Balance presentation. [Unknown] renders a sentence and never an
 * amount; its headline is a dash.
 */
sealed interface BalanceDisplay {
    data class Known(
        val headline: String,
        val stateLine: String,
        val stateLineIsError: Boolean,
        val channelsDoor: Boolean,
        /** Fiat whisper, or null. */
        val fiatWhisper: String? = null,
    ) : BalanceDisplay

    /**
     * Carries no amount field at all, so an unknown balance can only show this sentence and the
     * dash.
     */
    data class Unknown(val sentence: String, val sentenceIsError: Boolean) : BalanceDisplay {
        val headline: String get() = "—"
    }
}
