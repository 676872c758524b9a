package com.pelriren.wallet.ui.send

import com.pelriren.wallet.engine.DecodedInvoice
import com.pelriren.wallet.engine.FeeTiers

/**
 * UI state for the Send Confirm screen.
 */
data class ConfirmUiState(
    val plan: SendPlan,
    val phase: ConfirmPhase,
    val decoded: DecodedInvoice?,
    val decodeError: String?,
    val amountText: String,
    val noteText: String,
    val notePrompt: String,
    val feeTiers: FeeTiers?,
    val feeTier: FeeTier,
    val customFeeText: String,
    /** Effective fee rate in sat/vB. */
    val feeRateSatVb: Long,
    val tiersAreFlat: Boolean,
    val availableSats: Long?,
    val canConfirm: Boolean,
    val confirmBlockedHint: String?,
)
