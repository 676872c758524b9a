package com.pelriren.wallet.ui.tai

/**
 * A dispute that was filed for [turnId] but not yet confirmed as recorded. [expiresAtUnix] is the Unix time at which
 * this pending state lapses.
 */
data class DisputeTapPending(val turnId: String, val expiresAtUnix: Long)
