package uniffi.pelriren_ffi

import com.sun.jna.Pointer
import com.sun.jna.Structure
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * @suppress
 */
@Structure.FieldOrder("capacity", "len", "data")
open class RustBuffer : Structure() {
    // Note: `capacity` and `len` are actually `ULong` values, but JNA doesn't support them directly.
    //
    // Fortunately, we won't ever need > 2^63 bytes of data in a `RustBuffer`, so we can treat these
    // fields as signed.
    @JvmField
    var capacity: Long = 0

    @JvmField
    var len: Long = 0

    @JvmField
    var data: Pointer? = null

    /**
     * Copies the three fields only; both structs then share one data block, so free it once.
     */
    internal fun setValue(other: RustBuffer) {
        this.capacity = other.capacity
        this.len = other.len
        this.data = other.data
    }

    fun asByteBuffer(): ByteBuffer? {
        // Null when data is null; the view spans len bytes, not capacity.
        val buf = this.data?.getByteBuffer(0, this.len)
        buf?.order(ByteOrder.BIG_ENDIAN)
        return buf
    }

    class ByValue : RustBuffer(), Structure.ByValue
    class ByReference : RustBuffer(), Structure.ByReference

    companion object {
        internal fun alloc(size: ULong = 0UL) : ByValue {
            val status = UniffiRustCallStatus()
            // Note: need to convert the size to a `Long` value to make this work with JVM.
            val value = UniffiLib.INSTANCE.ffi_pelriren_ffi_rustbuffer_alloc(size.toLong(), status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            // Even with a success status, a null data pointer throws, so returned buffers always
            // have data.
            if(value.data == null) {
                throw RuntimeException("RustBuffer.alloc() returned null data pointer (size=${size})")
            }
            return value
        }

        /**
         * toLong turns values above Long.MAX_VALUE negative; the field note above rules those out.
         */
        internal fun create(capacity: ULong, len: ULong, data: Pointer?): ByValue =
            RustBuffer.ByValue().also {
                it.capacity = capacity.toLong()
                it.len = len.toLong()
                it.data = data
            }

        internal fun free(buf: RustBuffer.ByValue) {
            val status = UniffiRustCallStatus()
            UniffiLib.INSTANCE.ffi_pelriren_ffi_rustbuffer_free(buf, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }
}
