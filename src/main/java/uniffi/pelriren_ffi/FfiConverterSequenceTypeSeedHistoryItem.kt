/*
 * Writes a list of SeedHistoryItem as a 4-byte size followed by each item's encoding, and reads it
 * back in the same order.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypeSeedHistoryItem : FfiConverterRustBuffer<List<SeedHistoryItem>> {
        override fun read(buf: ByteBuffer): List<SeedHistoryItem> {
            val len = buf.getInt()
            return List<SeedHistoryItem>(len) {
                FfiConverterTypeSeedHistoryItem.read(buf)
            }
        }

        override fun allocationSize(value: List<SeedHistoryItem>): ULong {
            val sizeForLength = 4UL
            val sizeForItems = value.map { FfiConverterTypeSeedHistoryItem.allocationSize(it) }.sum()
            return sizeForLength + sizeForItems
        }

        override fun write(value: List<SeedHistoryItem>, buf: ByteBuffer) {
            // The count goes out before any item because read takes it first to know how many
            // items follow.
            buf.putInt(value.size)
            value.forEach {
                FfiConverterTypeSeedHistoryItem.write(it, buf)
            }
        }
    }
