package uniffi.pelriren_ffi

import java.nio.ByteBuffer

/**
 * @suppress
 */
public object FfiConverterTypeFfiError : FfiConverterRustBuffer<FfiException> {
    /**
     * Reads a 4-byte variant tag. Tag 1 is Wallet, followed by its message string; any other tag
     * throws instead of guessing a variant.
     */
    override fun read(buf: ByteBuffer): FfiException {
        @Suppress("UNUSED_VARIABLE")
        return when(buf.getInt()) {
            1 -> FfiException.Wallet(FfiConverterString.read(buf))
            else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
        }
    }

    override fun allocationSize(value: FfiException): ULong {
        // Only the Int that specifies the variant is written
        return 4UL
    }

    override fun write(value: FfiException, buf: ByteBuffer) {
        when(value) {
            is FfiException.Wallet -> {
                // This tag must match the one read expects for Wallet.
                buf.putInt(1)
                Unit
            }
        }.let { /* this makes the `when` an expression, which ensures it is exhaustive */ }
    }

}
