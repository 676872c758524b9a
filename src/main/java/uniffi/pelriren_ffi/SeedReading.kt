package uniffi.pelriren_ffi

/** The classified reading of a seed. */
data class SeedReading (
    var `tag`: kotlin.String, 
    /** True when the seed can become the wallet. */
    var `becomesWallet`: kotlin.Boolean, 
    var `mainnet`: kotlin.Boolean?, 
    var `compressed`: kotlin.Boolean?, 
    var `wordCount`: kotlin.UInt?
) {
    /**
     * Fields are var, so changing one changes hashCode; avoid mutating keys in hash sets.
     */
    companion object
}
