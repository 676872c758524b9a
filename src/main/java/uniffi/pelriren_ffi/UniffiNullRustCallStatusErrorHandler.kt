/*
 * Handles a call error by ignoring the error buffer's contents, passing the buffer to
 * RustBuffer.free, and returning a fixed InternalException.
 */
package uniffi.pelriren_ffi

public object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
    override fun lift(error_buf: RustBuffer.ByValue): InternalException {
        RustBuffer.free(error_buf)
        return InternalException("Unexpected CALL_ERROR")
    }
}
