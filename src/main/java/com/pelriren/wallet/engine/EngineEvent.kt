package com.pelriren.wallet.engine

/**
 * Node, payment and channel events.
 */
sealed interface EngineEvent {
    /** A payment this wallet sent completed. */
    data class PaymentSuccessful(
        val paymentKey: String,
        val feeMsat: Long?,
    ) : EngineEvent

    /** A payment this wallet sent failed, with the [category] of the failure. */
    data class PaymentFailed(
        val paymentKey: String,
        val reason: String,
        val category: FailureCategory,
    ) : EngineEvent

    /** A payment this wallet received, with the amount skimmed from it, if any. */
    data class PaymentReceived(
        val paymentKey: String,
        val amountMsat: Long,
        val skimmedMsat: Long?,
    ) : EngineEvent

    /** A channel is pending. */
    data class ChannelPending(val channelId: String) : EngineEvent

    /** A channel became ready. */
    data class ChannelReady(val channelId: String) : EngineEvent

    /** A channel closed. */
    data class ChannelClosed(val channelId: String, val reason: String) : EngineEvent

    /** Any other event, carrying a short debug tag. */
    data class Other(val debug: String) : EngineEvent
}
