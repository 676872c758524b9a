/*
 * Converts FeeTiers, made of three ULong fee rates and a boolean flag, to and from a ByteBuffer.
 * Read, write and allocationSize share one fixed field order.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFeeTiers: FfiConverterRustBuffer<FeeTiers> {
    override fun read(buf: ByteBuffer): FeeTiers {
        return FeeTiers(
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    /**
     * Sums the per-field sizes, so the result equals exactly what write puts into the buffer.
     */
    override fun allocationSize(value: FeeTiers): ULong {
        return FfiConverterULong.allocationSize(value.relaxedSatVb) +
            FfiConverterULong.allocationSize(value.normalSatVb) +
            FfiConverterULong.allocationSize(value.prioritySatVb) +
            FfiConverterBoolean.allocationSize(value.live)
    }

    override fun write(value: FeeTiers, buf: ByteBuffer) {
        FfiConverterULong.write(value.relaxedSatVb, buf)
        FfiConverterULong.write(value.normalSatVb, buf)
        FfiConverterULong.write(value.prioritySatVb, buf)
        FfiConverterBoolean.write(value.live, buf)
    }
}
