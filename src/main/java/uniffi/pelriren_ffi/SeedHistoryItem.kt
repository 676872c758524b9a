package uniffi.pelriren_ffi

/**
 * One history entry of a seed: the transaction, its optional height and
 * time, and the signed change in sats.
 */
data class SeedHistoryItem (
    var `txid`: kotlin.String, 
    var `height`: kotlin.UInt?, 
    var `time`: kotlin.ULong?, 
    var `deltaSats`: kotlin.Long
) {
    /**
     * Empty, but extensions can still be declared on SeedHistoryItem.Companion.
     */
    companion object
}
