/*
 * An exception type that carries only a message and no further fields.
 */
package uniffi.pelriren_ffi

class InternalException(message: String) : kotlin.Exception(message)
