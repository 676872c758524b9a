/*
 * Converts a failed call's error buffer into a caller-chosen error type E.
 */
package uniffi.pelriren_ffi

interface UniffiRustCallStatusErrorHandler<E> {
    fun lift(error_buf: RustBuffer.ByValue): E
}
