package com.pelriren.wallet.ui.scan

import java.util.concurrent.atomic.AtomicBoolean

/**
 * One-shot latch for decoded codes: only the first non-empty code gets
 * through.
 */
internal class DecodeLatch {

    private val fired = AtomicBoolean(false)

    /** True for exactly one call, the first one that decoded something. */
    fun fire(code: String): Boolean {
        // An empty code never sets the latch, so a later real code can still fire.
        if (code.isEmpty()) return false
        // compareAndSet lets only one caller win, even across threads.
        return fired.compareAndSet(false, true)
    }
}
