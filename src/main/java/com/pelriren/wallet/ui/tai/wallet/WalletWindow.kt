package com.pelriren.wallet.ui.tai.wallet

/**
 * A half-open window `[from, to)` over the fold timeline — [from] inclusive,
 * [to] exclusive. An empty window is width 0. [to] = [Long.MAX_VALUE] means
 * "no upper bound", so ALL is `WalletWindow(from = 0, to = Long.MAX_VALUE)`.
 */
data class WalletWindow(val from: Long, val to: Long) {
    /** [from, to): `from` inclusive, `to` exclusive. `[a,a)` is empty; `to ≤ from` selects nothing. */
    fun contains(ts: Long): Boolean = ts >= from && ts < to

    companion object {
        /** Every event from time 0 on. */
        val ALL = WalletWindow(from = 0L, to = Long.MAX_VALUE)
    }
}
