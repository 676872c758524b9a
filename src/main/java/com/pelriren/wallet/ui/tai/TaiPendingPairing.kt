package com.pelriren.wallet.ui.tai

/** Everything the check screen needs for one in-progress pairing. */
data class TaiPendingPairing(
    val exchange: TaiPairExchange,
    /** The pairing code shown by the companion. */
    val code: String,
    /** The announced window, in seconds. */
    val windowSecs: Long,
) {
    // `data class` would otherwise put the plaintext code into the default
    // string form, so it is redacted here.
    override fun toString(): String =
        "TaiPendingPairing(exchange=$exchange, code=<redacted>, windowSecs=$windowSecs)"
}
