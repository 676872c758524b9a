/*
 * Converts a list of ChannelInfo to and from a byte buffer as a 4-byte count followed by each
 * element, with each element's encoding handled by FfiConverterTypeChannelInfo.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeChannelInfo : FfiConverterRustBuffer<List<ChannelInfo>> {
        override fun read(buf: ByteBuffer): List<ChannelInfo> {
            val len = buf.getInt()
            return List<ChannelInfo>(len) {
                FfiConverterTypeChannelInfo.read(buf)
            }
        }

        override fun allocationSize(value: List<ChannelInfo>): ULong {
            val sizeForLength = 4UL
            // For two elements sized 10 and 6 bytes, this gives 4 + 16 = 20.
            val sizeForItems = value.map { FfiConverterTypeChannelInfo.allocationSize(it) }.sum()
            return sizeForLength + sizeForItems
        }

        override fun write(value: List<ChannelInfo>, buf: ByteBuffer) {
            buf.putInt(value.size)
            value.forEach {
                FfiConverterTypeChannelInfo.write(it, buf)
            }
        }
    }
