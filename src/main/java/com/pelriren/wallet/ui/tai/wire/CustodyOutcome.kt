package com.pelriren.wallet.ui.tai.wire

/**
 * The human stopping places of wrap-and-place: an `Ok`/`Refused` variance.
 */
sealed interface CustodyOutcome<out T> {
    class Ok<T>(val value: T) : CustodyOutcome<T>
    /**
     * Typed over Nothing, so through `out` it fits any CustodyOutcome<T>.
     */
    data class Refused(val sentence: String, val cause: Throwable? = null) : CustodyOutcome<Nothing>

    fun valueOrNull(): T? = when (this) {
        is Ok -> value
        is Refused -> null
    }
}
