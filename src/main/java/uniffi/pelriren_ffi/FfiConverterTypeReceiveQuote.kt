/*
 * Encodes a ReceiveQuote as the invoice string followed by an optional fee in millisatoshis, and
 * decodes it in the same order; allocationSize sums both parts so that write's output fits.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeReceiveQuote: FfiConverterRustBuffer<ReceiveQuote> {
    override fun read(buf: ByteBuffer): ReceiveQuote {
        return ReceiveQuote(
            invoice = FfiConverterString.read(buf),
            jitFeeMsat = FfiConverterOptionalULong.read(buf),
        )
    }

    /**
     * The size varies with the invoice length and with whether jitFeeMsat is null.
     */
    override fun allocationSize(value: ReceiveQuote) =
        (
            FfiConverterString.allocationSize(value.`invoice`)
                + FfiConverterOptionalULong.allocationSize(value.`jitFeeMsat`)
        )

    override fun write(value: ReceiveQuote, buf: ByteBuffer) {
            FfiConverterString.write(value.`invoice`, buf)
            FfiConverterOptionalULong.write(value.`jitFeeMsat`, buf)
    }
}
