package com.pelriren.wallet.ui.home

import com.pelriren.money.BtcRates
import com.pelriren.wallet.engine.Balances
import com.pelriren.wallet.engine.EngineState
import com.pelriren.wallet.engine.Payment

/**
 * Everything the home screen draws, as one value.
 *
 * [btcUnit] decides which unit the figures draw in, and [rates] is applied
 * at the rendering point when converting. [rates] is null until the first
 * fix lands. [fiatCode] names the fiat currency figures convert to.
 */
data class HomeUiState(
    /** What the engine just said. */
    val engineState: EngineState,

    /** The money picture — null until the node reports one. */
    val balances: Balances?,

    /** Payment history. */
    val history: List<Payment>,

    /** What just happened, in words — null = quiet. */
    val lastEventText: String?,

    /** Channels whose other side has been offline a long time. Empty if none. */
    val deadChannelIds: List<String>,

    /** Whether to show the card telling the user their channel is open. */
    val showSetupDoneCard: Boolean,

    /** Whether figures draw in bitcoin rather than fiat. */
    val btcUnit: Boolean,

    /** The wall clock at this emission. */
    val nowEpochSeconds: Long,

    /** The latest rate fix, or null before the first one lands. */
    val rates: BtcRates? = null,

    /** Which fiat the bitcoin converts to. */
    val fiatCode: String = "USD",
)
