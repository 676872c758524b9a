package com.pelriren.wallet.engine

/**
 * Categories of payment failures.
 *
 * [Unexpected] is the catch-all for failures that fit no other category.
 */
enum class FailureCategory {
    ReceiverDeclined,

    ReceiverUnresponsive,

    NoRoute,

    Expired,

    RetriesExhausted,

    Abandoned,

    Incompatible,

    Unexpected,

    /**
     * Declared after the catch-all, so ordinal order does not end on Unexpected.
     */
    InsufficientBalance,
}
