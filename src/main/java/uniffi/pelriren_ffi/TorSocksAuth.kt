package uniffi.pelriren_ffi

/**
 * The SOCKS5 credentials of the core's Tor instance.
 */
data class TorSocksAuth (
    var `username`: kotlin.String, 
    var `password`: kotlin.String
) {
    companion object
}
