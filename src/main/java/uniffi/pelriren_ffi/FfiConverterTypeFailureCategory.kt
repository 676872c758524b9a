/*
 * Encodes a FailureCategory as a 4-byte int equal to its ordinal plus one.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeFailureCategory: FfiConverterRustBuffer<FailureCategory> {
    override fun read(buf: ByteBuffer) = try {
        // Subtracting 1 undoes the offset that write adds. A value of 0, or one above the constant
        // count, falls out of range and is rethrown as a RuntimeException.
        FailureCategory.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }

    override fun allocationSize(value: FailureCategory) = 4UL

    override fun write(value: FailureCategory, buf: ByteBuffer) {
        buf.putInt(value.ordinal + 1)
    }
}
