/*
 * Mutable balance snapshot: on-chain and Lightning amounts in sats, but inbound capacity in
 * millisats.
 */
package uniffi.pelriren_ffi

public data class Balances (
    var `onchainSats`: ULong, 
    var `spendableOnchainSats`: ULong, 
    var `lightningSats`: ULong, 
    var `channelCount`: UInt, 
    var `inboundCapacityMsat`: ULong
) {
    public companion object
}
