/*
 * Carries a nullable ULong as a tag byte and then, only if present, the eight bytes
 * FfiConverterULong writes, so null takes 1 byte and any value 9. On reading, any tag other than 0
 * means the value follows.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

/**
 * A one-byte flag, 0 for null or 1 followed by the value.
 */
public object FfiConverterOptionalULong: FfiConverterRustBuffer<kotlin.ULong?> {
    override fun read(buf: ByteBuffer): kotlin.ULong? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterULong.read(buf)
    }

    override fun allocationSize(value: kotlin.ULong?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterULong.allocationSize(value)
        }
    }

    override fun write(value: kotlin.ULong?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterULong.write(value, buf)
        }
    }
}
