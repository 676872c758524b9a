/*
 * Converts a SeedHistoryItem to and from bytes as a txid string, an optional height, an optional
 * time and a delta, in that order across read, allocationSize and write.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeSeedHistoryItem: FfiConverterRustBuffer<SeedHistoryItem> {
    override fun read(buf: ByteBuffer): SeedHistoryItem {
        return SeedHistoryItem(
            txid = FfiConverterString.read(buf),
            height = FfiConverterOptionalUInt.read(buf),
            time = FfiConverterOptionalULong.read(buf),
            deltaSats = FfiConverterLong.read(buf),
        )
    }

    /**
     * The size depends on the txid length and on which optional fields are set.
     */
    override fun allocationSize(value: SeedHistoryItem) =
        (
            FfiConverterString.allocationSize(value.`txid`)
                + FfiConverterOptionalUInt.allocationSize(value.`height`)
                + FfiConverterOptionalULong.allocationSize(value.`time`)
                + FfiConverterLong.allocationSize(value.`deltaSats`)
        )

    override fun write(value: SeedHistoryItem, buf: ByteBuffer) {
            FfiConverterString.write(value.`txid`, buf)
            FfiConverterOptionalUInt.write(value.`height`, buf)
            FfiConverterOptionalULong.write(value.`time`, buf)
            // deltaSats uses the signed Long converter, unlike the unsigned fields, so a negative
            // delta passes through unchanged.
            FfiConverterLong.write(value.`deltaSats`, buf)
    }
}
