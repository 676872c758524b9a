package uniffi.pelriren_ffi

import com.sun.jna.Pointer
import com.sun.jna.Structure

/**
 * Bytes the Kotlin side owns, lent to the core by pointer and length.
 */
@Structure.FieldOrder("len", "data")
internal open class ForeignBytes : Structure() {
    @JvmField var len: Int = 0
    @JvmField var data: Pointer? = null

    class ByValue : ForeignBytes(), Structure.ByValue
}
