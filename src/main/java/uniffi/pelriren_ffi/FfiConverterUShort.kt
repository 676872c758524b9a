/*
 * Carries a UShort as the Short with the same 16 bits, so 65535u crosses as -1 and lifts back to
 * 65535u; in a buffer it takes two bytes.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterUShort: FfiConverter<UShort, Short> {
    override fun lift(value: Short): UShort {
        return value.toUShort()
    }

    override fun read(buf: ByteBuffer): UShort {
        return lift(buf.getShort())
    }

    override fun lower(value: UShort): Short {
        return value.toShort()
    }

    override fun allocationSize(value: UShort) = 2UL

    override fun write(value: UShort, buf: ByteBuffer) {
        buf.putShort(value.toShort())
    }
}
