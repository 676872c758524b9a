/*
 * Serializes a list of Payment as a 4-byte element count and then each Payment in order, using
 * FfiConverterTypePayment for every element.
 */
package uniffi.pelriren_ffi

import java.nio.ByteBuffer

object FfiConverterSequenceTypePayment : FfiConverterRustBuffer<List<Payment>> {
        override fun read(buf: ByteBuffer): List<Payment> {
            val len = buf.getInt()
            // Reads len elements in sequence, so a count of zero yields an empty list.
            return List<Payment>(len) {
                FfiConverterTypePayment.read(buf)
            }
        }

        override fun allocationSize(value: List<Payment>): ULong {
            val sizeForLength = 4UL
            val sizeForItems = value.map { FfiConverterTypePayment.allocationSize(it) }.sum()
            return sizeForLength + sizeForItems
        }

        override fun write(value: List<Payment>, buf: ByteBuffer) {
            buf.putInt(value.size)
            value.forEach {
                FfiConverterTypePayment.write(it, buf)
            }
        }
    }
