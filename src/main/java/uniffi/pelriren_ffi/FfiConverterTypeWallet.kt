package uniffi.pelriren_ffi

import com.sun.jna.Pointer
import java.nio.ByteBuffer

/**
 * A Wallet crosses as its handle. Lowering hands over a clone, so the Kotlin object keeps its own.
 */
public object FfiConverterTypeWallet: FfiConverter<Wallet, Pointer> {

    override fun lower(value: Wallet): Pointer {
        return value.uniffiClonePointer()
    }

    override fun lift(value: Pointer): Wallet {
        return Wallet(value)
    }

    override fun read(buf: ByteBuffer): Wallet {
        return lift(Pointer(buf.getLong()))
    }

    override fun allocationSize(value: Wallet) = 8UL

    override fun write(value: Wallet, buf: ByteBuffer) {
        buf.putLong(Pointer.nativeValue(lower(value)))
    }
}
