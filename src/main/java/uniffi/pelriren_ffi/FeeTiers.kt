package uniffi.pelriren_ffi

/**
 * Fee rates in sat/vB for three speeds; `live` tells whether they came from the network.
 */
data class FeeTiers (
    var `relaxedSatVb`: kotlin.ULong, 
    var `normalSatVb`: kotlin.ULong, 
    var `prioritySatVb`: kotlin.ULong, 
    var `live`: kotlin.Boolean
) {
    companion object
}
