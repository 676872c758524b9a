/*
 * Describes one payment, where key, direction, status, kind and timestamp are non-null, while
 * amount, preimage, txid, confirmed height, payer note and skimmed amount may be null.
 */
package uniffi.pelriren_ffi

/**
 * One payment/transaction.
 */
data class Payment (
    var key: kotlin.String, 
    var inbound: kotlin.Boolean, 
    var status: kotlin.String, 
    var amountMsat: kotlin.ULong?, 
    var kind: kotlin.String, 
    var unixTimestamp: kotlin.ULong, 
    var preimage: kotlin.String?, 
    var txid: kotlin.String?, 
    var confirmedHeight: kotlin.UInt?, 
    var payerNote: kotlin.String?, 
    var skimmedMsat: kotlin.ULong?
) {
    companion object
}
