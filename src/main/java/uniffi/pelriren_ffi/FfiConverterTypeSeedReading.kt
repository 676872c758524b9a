/*
 * Converts a SeedReading between object and bytes: a tag string, a required becomesWallet flag,
 * then two optional flags and an optional word count. read, allocationSize and write keep that
 * order, which is the only thing that tells the fields apart in the buffer.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSeedReading: FfiConverterRustBuffer<SeedReading> {
    override fun read(buf: ByteBuffer): SeedReading {
        return SeedReading(
            tag = FfiConverterString.read(buf),
            becomesWallet = FfiConverterBoolean.read(buf),
            mainnet = FfiConverterOptionalBoolean.read(buf),
            compressed = FfiConverterOptionalBoolean.read(buf),
            wordCount = FfiConverterOptionalUInt.read(buf),
        )
    }

    override fun allocationSize(value: SeedReading) =
        (
            FfiConverterString.allocationSize(value.`tag`)
                + FfiConverterBoolean.allocationSize(value.`becomesWallet`)
                + FfiConverterOptionalBoolean.allocationSize(value.`mainnet`)
                + FfiConverterOptionalBoolean.allocationSize(value.`compressed`)
                + FfiConverterOptionalUInt.allocationSize(value.`wordCount`)
        )

    override fun write(value: SeedReading, buf: ByteBuffer) {
            FfiConverterString.write(value.`tag`, buf)
            FfiConverterBoolean.write(value.`becomesWallet`, buf)
            // mainnet and compressed are nullable Booleans, so they use the Optional converter,
            // which records absence separately from false.
            FfiConverterOptionalBoolean.write(value.`mainnet`, buf)
            FfiConverterOptionalBoolean.write(value.`compressed`, buf)
            FfiConverterOptionalUInt.write(value.`wordCount`, buf)
    }
}
