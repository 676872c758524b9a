/*
 * Nine fixed categories that a PaymentFailed event carries; declaration order sets the ordinals.
 */
package uniffi.pelriren_ffi

enum class FailureCategory {
    RECEIVER_DECLINED,
    RECEIVER_UNRESPONSIVE,
    NO_ROUTE,
    EXPIRED,
    RETRIES_EXHAUSTED,
    ABANDONED,
    INCOMPATIBLE,
    UNEXPECTED,
    INSUFFICIENT_BALANCE;
    companion object
}
