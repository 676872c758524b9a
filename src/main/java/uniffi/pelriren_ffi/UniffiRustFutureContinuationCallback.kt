package uniffi.pelriren_ffi

import com.sun.jna.Callback

// Callback handed to the rust_future_poll functions.
internal interface UniffiRustFutureContinuationCallback : Callback {
    /**
     * data carries the callbackData value that was passed to the poll call.
     */
    fun callback(`data`: Long, `pollResult`: Byte)
}
