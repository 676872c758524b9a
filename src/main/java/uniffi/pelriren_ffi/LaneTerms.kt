/*
 * Pairs a minimum receive amount with a setup fee, both in sats.
 */
package uniffi.pelriren_ffi

data class LaneTerms (
    var minReceiveSats: kotlin.ULong, 
    var setupFeeSats: kotlin.ULong
) {
    companion object
}
