/*
 * Serialises a SeedSweepResult as the txid string followed by two eight-byte amounts, feeSats then
 * sentSats, and reads them back in that same order.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSeedSweepResult: FfiConverterRustBuffer<SeedSweepResult> {
    override fun read(buf: ByteBuffer): SeedSweepResult {
        return SeedSweepResult(
            txid = FfiConverterString.read(buf),
            feeSats = FfiConverterULong.read(buf),
            sentSats = FfiConverterULong.read(buf),
        )
    }

    /**
     * The size is the txid's encoded size plus 16 bytes for the two amounts.
     */
    override fun allocationSize(value: SeedSweepResult) =
        (
            FfiConverterString.allocationSize(value.`txid`)
                + FfiConverterULong.allocationSize(value.`feeSats`)
                + FfiConverterULong.allocationSize(value.`sentSats`)
        )

    override fun write(value: SeedSweepResult, buf: ByteBuffer) {
            FfiConverterString.write(value.`txid`, buf)
            FfiConverterULong.write(value.`feeSats`, buf)
            FfiConverterULong.write(value.`sentSats`, buf)
    }
}
