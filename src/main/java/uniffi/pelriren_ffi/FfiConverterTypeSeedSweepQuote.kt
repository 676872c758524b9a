/*
 * Packs a SeedSweepQuote into a buffer field by field and unpacks it in the same fixed order;
 * read, allocationSize and write must stay in step, since the buffer holds no field names.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSeedSweepQuote: FfiConverterRustBuffer<SeedSweepQuote> {
    /**
     * The named arguments are evaluated in the order written, which is what makes each read take
     * the next field from the buffer.
     */
    override fun read(buf: ByteBuffer): SeedSweepQuote {
        return SeedSweepQuote(
            utxoCount = FfiConverterUInt.read(buf),
            totalSats = FfiConverterULong.read(buf),
            feeSats = FfiConverterULong.read(buf),
            receivesSats = FfiConverterULong.read(buf),
            immatureCount = FfiConverterUInt.read(buf),
            immatureSats = FfiConverterULong.read(buf),
            refusal = FfiConverterOptionalString.read(buf),
        )
    }

    /**
     * The fixed part is 4+8+8+8+4+8 = 40 bytes; refusal adds 1 byte for null, or 1 plus the
     * string's size.
     */
    override fun allocationSize(value: SeedSweepQuote) =
        (
            FfiConverterUInt.allocationSize(value.`utxoCount`)
                + FfiConverterULong.allocationSize(value.`totalSats`)
                + FfiConverterULong.allocationSize(value.`feeSats`)
                + FfiConverterULong.allocationSize(value.`receivesSats`)
                + FfiConverterUInt.allocationSize(value.`immatureCount`)
                + FfiConverterULong.allocationSize(value.`immatureSats`)
                + FfiConverterOptionalString.allocationSize(value.`refusal`)
        )

    /**
     * Keep this order equal to read's; swapping two ULong fields would still fit the size yet hand
     * the amounts back exchanged.
     */
    override fun write(value: SeedSweepQuote, buf: ByteBuffer) {
            FfiConverterUInt.write(value.`utxoCount`, buf)
            FfiConverterULong.write(value.`totalSats`, buf)
            FfiConverterULong.write(value.`feeSats`, buf)
            FfiConverterULong.write(value.`receivesSats`, buf)
            FfiConverterUInt.write(value.`immatureCount`, buf)
            FfiConverterULong.write(value.`immatureSats`, buf)
            FfiConverterOptionalString.write(value.`refusal`, buf)
    }
}
