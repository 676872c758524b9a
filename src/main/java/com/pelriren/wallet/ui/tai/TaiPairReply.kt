package com.pelriren.wallet.ui.tai

/**
 * A reply to a pair request: its status code and body.
 */
data class TaiPairReply(
    val status: Int,
    val body: String,
)
