/*
 * Mutable per-channel record: capacity in sats, outbound and inbound amounts in millisats, plus
 * readiness flags and confirmation counts.
 */
package uniffi.pelriren_ffi

public data class ChannelInfo (
    var `userChannelId`: kotlin.String, 
    var `peerNodeId`: kotlin.String, 
    var `capacitySats`: ULong, 
    var `outboundMsat`: ULong, 
    var `inboundMsat`: ULong, 
    var `ready`: kotlin.Boolean, 
    var `usable`: kotlin.Boolean, 
    var `confirmations`: UInt, 
    var `confirmationsRequired`: UInt
) {
    public companion object
}
