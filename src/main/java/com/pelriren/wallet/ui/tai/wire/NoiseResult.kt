package com.pelriren.wallet.ui.tai.wire

/** Either a successful value or a refusal. */
sealed interface NoiseResult<out T> {
    class Ok<out T>(val value: T) : NoiseResult<T>
    data class Refused(val error: NoiseError) : NoiseResult<Nothing>

    /**
     * Drops the refusal's error, so only a null is seen.
     */
    fun valueOrNull(): T? = when (this) {
        is Ok -> value
        is Refused -> null
    }
}
