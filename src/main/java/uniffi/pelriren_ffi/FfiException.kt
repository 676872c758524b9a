package uniffi.pelriren_ffi

/**
 * The core's declared error. Its companion is the handler that lifts a code-1 status.
 */
sealed class FfiException(message: String): kotlin.Exception(message) {

    class Wallet(message: String) : FfiException(message)

    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<FfiException> {
        override fun lift(error_buf: RustBuffer.ByValue): FfiException = FfiConverterTypeFfiError.lift(error_buf)
    }
}
