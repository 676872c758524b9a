package com.pelriren.wallet.engine

import uniffi.pelriren_ffi.Event

/**
 * Any caller that compares an error message against this text depends on its exact wording.
 */
public const val NO_WALLET_OPEN: String = "no wallet is open"

/** Surfaced when the wallet could not sign for the lane. */
public const val COULD_NOT_SIGN_FOR_LANE: String =
    "the wallet couldn't sign for norvane's lane — try again"

/** Maps one core [Event] to its [EngineEvent]. */
internal fun Event.toEngineEvent(): EngineEvent = when (val e = this) {
    is Event.PaymentSuccessful -> EngineEvent.PaymentSuccessful(
        paymentKey = e.paymentKey,
        feeMsat = e.feeMsat?.toSeamLong(),
    )
    is Event.PaymentFailed -> EngineEvent.PaymentFailed(
        paymentKey = e.paymentKey,
        reason = e.reason,
        category = e.category.toEngineCategory(),
    )
    is Event.PaymentReceived -> EngineEvent.PaymentReceived(
        paymentKey = e.paymentKey,
        amountMsat = e.amountMsat.toSeamLong(),
        skimmedMsat = e.skimmedMsat?.toSeamLong(),
    )
    is Event.ChannelPending -> EngineEvent.ChannelPending(channelId = e.channelId)
    is Event.ChannelReady -> EngineEvent.ChannelReady(channelId = e.channelId)
    is Event.ChannelClosed -> EngineEvent.ChannelClosed(
        channelId = e.channelId,
        reason = e.reason,
    )
    is Event.Other -> EngineEvent.Other(debug = e.debug)
}

/** A literal exhaustive map: a new core category fails the seam
 *  build until it is handled here. */
private fun uniffi.pelriren_ffi.FailureCategory.toEngineCategory(): FailureCategory =
    when (this) {
        // There is one branch per core constant and none are merged, so each failure keeps its own
        // category. An else branch would hide the build break that the comment above relies on.
        uniffi.pelriren_ffi.FailureCategory.RECEIVER_DECLINED ->
            FailureCategory.ReceiverDeclined
        uniffi.pelriren_ffi.FailureCategory.RECEIVER_UNRESPONSIVE ->
            FailureCategory.ReceiverUnresponsive
        uniffi.pelriren_ffi.FailureCategory.NO_ROUTE -> FailureCategory.NoRoute
        uniffi.pelriren_ffi.FailureCategory.INSUFFICIENT_BALANCE ->
            FailureCategory.InsufficientBalance
        uniffi.pelriren_ffi.FailureCategory.EXPIRED -> FailureCategory.Expired
        uniffi.pelriren_ffi.FailureCategory.RETRIES_EXHAUSTED ->
            FailureCategory.RetriesExhausted
        uniffi.pelriren_ffi.FailureCategory.ABANDONED -> FailureCategory.Abandoned
        uniffi.pelriren_ffi.FailureCategory.INCOMPATIBLE -> FailureCategory.Incompatible
        uniffi.pelriren_ffi.FailureCategory.UNEXPECTED -> FailureCategory.Unexpected
    }
