/*
 * Serializes DecodedInvoice field by field in a fixed positional order: payment hash, an optional
 * millisatoshi amount, payee, description and the expired flag.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeDecodedInvoice: FfiConverterRustBuffer<DecodedInvoice> {
    override fun read(buf: ByteBuffer): DecodedInvoice {
        return DecodedInvoice(
            FfiConverterString.read(buf),
            FfiConverterOptionalULong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Sums the per-field sizes, so the total matches what write places in the buffer.
     */
    override fun allocationSize(value: DecodedInvoice): ULong {
        return FfiConverterString.allocationSize(value.paymentHash) +
            FfiConverterOptionalULong.allocationSize(value.amountMsat) +
            FfiConverterString.allocationSize(value.payee) +
            FfiConverterString.allocationSize(value.description) +
            FfiConverterBoolean.allocationSize(value.expired)
    }

    override fun write(value: DecodedInvoice, buf: ByteBuffer) {
        FfiConverterString.write(value.paymentHash, buf)
        // The amount is nullable, so it goes through the optional converter rather than
        // FfiConverterULong. Read uses that same converter at the same position.
        FfiConverterOptionalULong.write(value.amountMsat, buf)
        FfiConverterString.write(value.payee, buf)
        FfiConverterString.write(value.description, buf)
        FfiConverterBoolean.write(value.expired, buf)
    }
}
