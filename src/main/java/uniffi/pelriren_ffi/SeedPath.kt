package uniffi.pelriren_ffi

/**
 * One derivation path of a seed, with its usage and balance.
 */
data class SeedPath (
    var `purpose`: kotlin.UInt, 
    var `account`: kotlin.UInt, 
    var `scriptKind`: kotlin.String, 
    var `addressesUsed`: kotlin.UInt, 
    var `balanceSats`: kotlin.ULong, 
    var `txCount`: kotlin.UInt, 
    var `sampleAddress`: kotlin.String, 
    var `immatureSats`: kotlin.ULong, 
    var `own`: kotlin.Boolean
) {
    /**
     * Equality and hashCode cover all nine fields; the empty companion still accepts extension
     * functions.
     */
    companion object
}
