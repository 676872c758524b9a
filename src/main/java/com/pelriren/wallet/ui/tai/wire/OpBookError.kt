package com.pelriren.wallet.ui.tai.wire

/** Why the book refused an operation. */
sealed class OpBookError(message: String) : Exception(message) {
    /** The next seq cannot be soundly minted. Re-pair to reset. */
    data object Exhausted :
        OpBookError("the op sequence is exhausted — nothing can be minted above it; pair again to start a fresh book")

    /** An attempt to lower or re-record the monotone boundary (a programming error made loud). */
    class Monotone(seq: Long, hw: Long) : OpBookError(
        "op.seq $seq would not advance executed_hw $hw — refusing to lower or re-record the anti-replay boundary",
    )

    /** The store refused an append. */
    data object Storage : OpBookError("op book store refused an append")
}
