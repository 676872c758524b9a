/*
 * Maps a list of SeedPath to a 4-byte count plus the elements in order, with each element handled
 * by FfiConverterTypeSeedPath.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeSeedPath : FfiConverterRustBuffer<List<SeedPath>> {
        override fun read(buf: ByteBuffer): List<SeedPath> {
            val len = buf.getInt()
            return List<SeedPath>(len) {
                FfiConverterTypeSeedPath.read(buf)
            }
        }

        override fun allocationSize(value: List<SeedPath>): ULong {
            // Four bytes for the count that write emits, plus the sum of the element sizes, so an
            // empty list needs just 4.
            val sizeForLength = 4UL
            val sizeForItems = value.map { FfiConverterTypeSeedPath.allocationSize(it) }.sum()
            return sizeForLength + sizeForItems
        }

        override fun write(value: List<SeedPath>, buf: ByteBuffer) {
            buf.putInt(value.size)
            value.forEach {
                FfiConverterTypeSeedPath.write(it, buf)
            }
        }
    }
