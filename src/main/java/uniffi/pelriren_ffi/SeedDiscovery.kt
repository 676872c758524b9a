/*
 * Pairs a session number with a list of SeedPath entries.
 */
package uniffi.pelriren_ffi

/**
 * Seed discovery summary.
 */
data class SeedDiscovery (
    var session: kotlin.ULong, 
    var paths: List<SeedPath>
) {
    companion object
}
