/*
 * Encodes a TorSocksAuth that may be null: null is a single 0 byte, and a present value is a 1
 * byte and then its username and password as FfiConverterTypeTorSocksAuth writes them, so a reader
 * checks the tag before reading any strings.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

/**
 * A one-byte flag, 0 for null or 1 followed by the value.
 */
public object FfiConverterOptionalTypeTorSocksAuth: FfiConverterRustBuffer<TorSocksAuth?> {
    override fun read(buf: ByteBuffer): TorSocksAuth? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeTorSocksAuth.read(buf)
    }

    override fun allocationSize(value: TorSocksAuth?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeTorSocksAuth.allocationSize(value)
        }
    }

    override fun write(value: TorSocksAuth?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeTorSocksAuth.write(value, buf)
        }
    }
}
