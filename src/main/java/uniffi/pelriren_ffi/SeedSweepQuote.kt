package uniffi.pelriren_ffi

/**
 * The estimate of a seed sweep. `refusal` is null unless the sweep is
 * refused.
 */
data class SeedSweepQuote (
    var `utxoCount`: kotlin.UInt, 
    var `totalSats`: kotlin.ULong, 
    var `feeSats`: kotlin.ULong, 
    var `receivesSats`: kotlin.ULong, 
    var `immatureCount`: kotlin.UInt, 
    var `immatureSats`: kotlin.ULong, 
    var `refusal`: kotlin.String?
) {
    /**
     * Empty, but extension functions on SeedSweepQuote.Companion can be called through the type
     * name.
     */
    companion object
}
