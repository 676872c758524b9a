/*
 * Lets a possibly absent Event cross in a buffer: a zero tag byte stands for null on its own, and
 * a 1 tag is followed by the Event as FfiConverterTypeEvent writes it, making the size one byte
 * more than that.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

/**
 * A one-byte flag, 0 for null or 1 followed by the value.
 */
public object FfiConverterOptionalTypeEvent: FfiConverterRustBuffer<Event?> {
    override fun read(buf: ByteBuffer): Event? {
        if (buf.get().toInt() == 0) {
            return null
        }
        return FfiConverterTypeEvent.read(buf)
    }

    override fun allocationSize(value: Event?): ULong {
        if (value == null) {
            return 1UL
        } else {
            return 1UL + FfiConverterTypeEvent.allocationSize(value)
        }
    }

    override fun write(value: Event?, buf: ByteBuffer) {
        if (value == null) {
            buf.put(0)
        } else {
            buf.put(1)
            FfiConverterTypeEvent.write(value, buf)
        }
    }
}
