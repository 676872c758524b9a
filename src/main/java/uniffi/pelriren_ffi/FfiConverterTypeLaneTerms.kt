/*
 * Converts LaneTerms to and from a byte buffer as two unsigned 64-bit values, minReceiveSats then
 * setupFeeSats; read, allocationSize and write all walk the fields in that order.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeLaneTerms: FfiConverterRustBuffer<LaneTerms> {
    override fun read(buf: ByteBuffer): LaneTerms {
        return LaneTerms(
            minReceiveSats = FfiConverterULong.read(buf),
            setupFeeSats = FfiConverterULong.read(buf),
        )
    }

    /**
     * The size is fixed at two ULong encodings of 8 bytes each, which is 16 bytes.
     */
    override fun allocationSize(value: LaneTerms) =
        (
            FfiConverterULong.allocationSize(value.`minReceiveSats`)
                + FfiConverterULong.allocationSize(value.`setupFeeSats`)
        )

    override fun write(value: LaneTerms, buf: ByteBuffer) {
            FfiConverterULong.write(value.`minReceiveSats`, buf)
            FfiConverterULong.write(value.`setupFeeSats`, buf)
    }
}
