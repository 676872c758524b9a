/*
 * Pairs an invoice string with a jitFeeMsat that may be null.
 */
package uniffi.pelriren_ffi

data class ReceiveQuote (
    var invoice: kotlin.String, 
    var jitFeeMsat: kotlin.ULong?
) {
    companion object
}
