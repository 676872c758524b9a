package com.pelriren.wallet.ui.tai

/** One opened reply: its HTTP status and body. */
data class SealedReply(val status: Int, val body: String)
