/*
 * Serializes ChannelInfo as a flat sequence of its nine fields: two strings, three ULong amounts,
 * two booleans and two UInt confirmation counts. The layout is positional, with no separators or
 * tags. Read, write and allocationSize must therefore list the fields in the same order, because
 * reordering one of them without the others would misalign every later field.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

public object FfiConverterTypeChannelInfo: FfiConverterRustBuffer<ChannelInfo> {
    override fun read(buf: ByteBuffer): ChannelInfo {
        // Each read consumes bytes from the buffer's current position, and the results fill the
        // ChannelInfo constructor arguments in order.
        return ChannelInfo(
            FfiConverterString.read(buf),
            FfiConverterString.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterULong.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterUInt.read(buf),
            FfiConverterUInt.read(buf),
        )
    }

    /**
     * Returns the exact byte count that write will produce, as the sum of each field converter's
     * size. The caller can use it to size the buffer before writing.
     */
    override fun allocationSize(value: ChannelInfo): ULong {
        return FfiConverterString.allocationSize(value.userChannelId) +
            FfiConverterString.allocationSize(value.peerNodeId) +
            FfiConverterULong.allocationSize(value.capacitySats) +
            FfiConverterULong.allocationSize(value.outboundMsat) +
            FfiConverterULong.allocationSize(value.inboundMsat) +
            FfiConverterBoolean.allocationSize(value.ready) +
            FfiConverterBoolean.allocationSize(value.usable) +
            FfiConverterUInt.allocationSize(value.confirmations) +
            FfiConverterUInt.allocationSize(value.confirmationsRequired)
    }

    override fun write(value: ChannelInfo, buf: ByteBuffer) {
        FfiConverterString.write(value.userChannelId, buf)
        FfiConverterString.write(value.peerNodeId, buf)
        FfiConverterULong.write(value.capacitySats, buf)
        FfiConverterULong.write(value.outboundMsat, buf)
        FfiConverterULong.write(value.inboundMsat, buf)
        FfiConverterBoolean.write(value.ready, buf)
        FfiConverterBoolean.write(value.usable, buf)
        FfiConverterUInt.write(value.confirmations, buf)
        FfiConverterUInt.write(value.confirmationsRequired, buf)
    }
}
