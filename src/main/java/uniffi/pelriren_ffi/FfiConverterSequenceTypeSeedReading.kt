/*
 * Converts a list of SeedReading to and from a buffer laid out as a 4-byte count then each
 * reading, relying on FfiConverterTypeSeedReading for the elements.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeSeedReading : FfiConverterRustBuffer<List<SeedReading>> {
        override fun read(buf: ByteBuffer): List<SeedReading> {
            val len = buf.getInt()
            return List<SeedReading>(len) {
                FfiConverterTypeSeedReading.read(buf)
            }
        }

        override fun allocationSize(value: List<SeedReading>): ULong {
            val sizeForLength = 4UL
            val sizeForItems = value.map { FfiConverterTypeSeedReading.allocationSize(it) }.sum()
            return sizeForLength + sizeForItems
        }

        override fun write(value: List<SeedReading>, buf: ByteBuffer) {
            buf.putInt(value.size)
            value.forEach {
                // Elements are written in list order, which matches the index order in which read
                // rebuilds them.
                FfiConverterTypeSeedReading.write(it, buf)
            }
        }
    }
