/*
 * Sealed hierarchy of node events, so a when over Event can be exhaustive; payment variants are
 * keyed by paymentKey and channel variants by channelId.
 */
package uniffi.pelriren_ffi

sealed class Event {
    data class PaymentReceived(
        val paymentKey: kotlin.String, 
        val amountMsat: kotlin.ULong, 
        val skimmedMsat: kotlin.ULong?
    ) : Event()
    
    data class PaymentSuccessful(
        val paymentKey: kotlin.String, 
        val feeMsat: kotlin.ULong?
    ) : Event()
    
    /**
     * Pairs the free-text reason with a FailureCategory, so callers can branch without parsing the
     * text.
     */
    data class PaymentFailed(
        val paymentKey: kotlin.String, 
        val reason: kotlin.String, 
        val category: FailureCategory
    ) : Event()
    
    data class ChannelClosed(
        val channelId: kotlin.String, 
        val reason: kotlin.String
    ) : Event()
    
    data class ChannelPending(
        val channelId: kotlin.String
    ) : Event()
    
    data class ChannelReady(
        val channelId: kotlin.String
    ) : Event()
    
    /**
     * Fallback variant that carries only a debug string.
     */
    data class Other(
        val debug: kotlin.String
    ) : Event()
    
    companion object
}
