package com.pelriren.wallet.ui.tai

/**
 * One decided event of a turn's reply stream.
 */
sealed interface TaiStreamEvent {
    /**
     * Reply text taken from a delta frame's `text` field.
     */
    data class Delta(val text: String) : TaiStreamEvent
    /** The one terminal event: carries the turn's body. */
    data class Final(val body: String) : TaiStreamEvent
    /**
     * Keep-alive; unknown event names also map here.
     */
    data object Ping : TaiStreamEvent
    /** The companion abandoned everything streamed so far. */
    data object Reset : TaiStreamEvent
}
