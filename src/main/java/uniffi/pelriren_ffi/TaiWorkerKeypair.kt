package uniffi.pelriren_ffi

/**
 * The worker key pair the core derives from the wallet's seed, as lowercase hex.
 */
data class TaiWorkerKeypair (
    var `secretHex`: kotlin.String, 
    var `pubkeyHex`: kotlin.String, 
    var `derivation`: kotlin.String
) {
    companion object
}
