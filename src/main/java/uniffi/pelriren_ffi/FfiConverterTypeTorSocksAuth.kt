/*
 * Moves TorSocksAuth through a buffer as the username string followed by the password string, read
 * back in the same order; its size is the sum of both strings' encoded sizes, and the nullable
 * wrapper builds on it.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeTorSocksAuth: FfiConverterRustBuffer<TorSocksAuth> {
    override fun read(buf: ByteBuffer): TorSocksAuth {
        return TorSocksAuth(
            username = FfiConverterString.read(buf),
            password = FfiConverterString.read(buf),
        )
    }

    override fun allocationSize(value: TorSocksAuth) =
        (
            FfiConverterString.allocationSize(value.`username`)
                + FfiConverterString.allocationSize(value.`password`)
        )

    override fun write(value: TorSocksAuth, buf: ByteBuffer) {
            FfiConverterString.write(value.`username`, buf)
            FfiConverterString.write(value.`password`, buf)
    }
}
