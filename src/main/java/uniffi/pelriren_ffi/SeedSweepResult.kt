package uniffi.pelriren_ffi

/**
 * The outcome of a seed sweep: its transaction id, fee and amount sent.
 */
data class SeedSweepResult (
    var `txid`: kotlin.String, 
    var `feeSats`: kotlin.ULong, 
    var `sentSats`: kotlin.ULong
) {
    companion object
}
