/*
 * Stores an AddressVerdict as a 4-byte int equal to its ordinal plus one.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

object FfiConverterTypeAddressVerdict : FfiConverterRustBuffer<AddressVerdict> {
        override fun read(buf: ByteBuffer) =
            try {
        // Value 1 maps to the first constant, while 0 or anything past the last constant is
        // rethrown as RuntimeException.
        AddressVerdict.values()[buf.getInt() - 1]
        } catch (e: IndexOutOfBoundsException) {
            throw RuntimeException("invalid enum value, something is very wrong!!", e)
        }

        override fun allocationSize(value: AddressVerdict) = 4UL

        override fun write(value: AddressVerdict, buf: ByteBuffer) {
            buf.putInt(value.ordinal + 1)
        }
    }
