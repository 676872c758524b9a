/*
 * Holds everything the receive screen draws as one immutable value, so each state change yields a
 * new copy. The two getters derive display choices from the stored fields rather than storing them
 * separately.
 */
package com.pelriren.wallet.ui.receive

import com.pelriren.wallet.engine.LaneTerms
import java.util.Locale

/** Immutable render model for the receive screen. */
data class ReceiveUiState(
    val chainAddress: String?,
    val offer: String?,
    val jitInvoice: String?,
    val offerFailed: Boolean,
    val requesting: Boolean,
    val amountText: String,
    val quote: QuoteState?,
    val minting: Boolean,
    val errorText: String?,
    val channelCount: Int,
    val arrival: Arrival?,
    val openedWithoutChannel: Boolean,
    val laneUnreachable: Boolean,
    val lanePending: Boolean,
    val laneRetrying: Boolean,
    val nodeId: String?,
    val laneTerms: LaneTerms?,
    val hasJitLsp: Boolean,
    val grouped: Boolean,
    val notificationsDenied: Boolean,
    val claimedName: String?,
    val nameDomain: String?,
    val nowEpochSeconds: Long,
    val locale: Locale,
) {
    /**
     * The offer takes precedence over the JIT invoice when both are set. The result is null only
     * when neither exists.
     */
    val lightning: String? get() = offer ?: jitInvoice
    /**
     * Only a positive count counts, so zero gives false.
     */
    val hasChannel: Boolean get() = channelCount > 0
}
