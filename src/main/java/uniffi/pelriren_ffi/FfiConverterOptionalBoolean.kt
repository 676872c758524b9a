/*
 * Wraps the Boolean converter for nullable values: a leading tag byte of 0 means null and nothing
 * follows, otherwise a 1 tag precedes the Boolean's own byte, so null takes one byte and a value
 * two.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

/**
 * A one-byte flag, 0 for null or 1 followed by the value.
 */
public object FfiConverterOptionalBoolean: FfiConverterRustBuffer<kotlin.Boolean?> {
    override fun read(buf: ByteBuffer): kotlin.Boolean? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterBoolean.read(buf)
    }

    override fun allocationSize(value: kotlin.Boolean?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterBoolean.allocationSize(value)
        }
    }

    override fun write(value: kotlin.Boolean?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterBoolean.write(value, buf)
        }
    }
}
