package uniffi.pelriren_ffi

/**
 * A sentinel standing in for a missing raw pointer.
 */
object NoPointer
