/*
 * Mutable invoice record; amountMsat may be null while the other fields are required.
 */
package uniffi.pelriren_ffi

data class DecodedInvoice (
    var `paymentHash`: kotlin.String, 
    var `amountMsat`: kotlin.ULong?, 
    var `payee`: kotlin.String, 
    var `description`: kotlin.String, 
    var `expired`: kotlin.Boolean
) {
    companion object
}
