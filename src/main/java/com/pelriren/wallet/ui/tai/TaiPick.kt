package com.pelriren.wallet.ui.tai

/**
 * Which route the user picked for a request this app sent, so a fallback
 * can be communicated to the user.
 */
data class TaiPick(
    /** The route the user asked for. */
    val requested: String,
    /** Whether that pick was honoured. */
    val honored: Boolean,
    /** The reason given, if any. */
    val why: String?,
)
