package com.pelriren.wallet.wake

/**
 * One provider's bounce receipt: how many bounced and when the last
 * one was — `clean` when the count is zero.
 */
data class BounceReceipt(
    val count: Long,
    val lastUnix: Long
) {
    /**
     * Only the count decides, so a zero count with any lastUnix is clean.
     */
    val clean: Boolean get() = count == 0L
}
