/*
 * Holds one epoch's hex-encoded key for durable session records.
 */
package com.pelriren.wallet.ui.tai.wire

// ── Durable shapes ───────────────────────────────────────────────────────────

data class SessionEpochKey(val epoch: Long, val key: String) {
    /**
     * Keeps the key text out of string output.
     */
    override fun toString(): String = "SessionEpochKey(epoch=$epoch, key=<redacted>)"
}
