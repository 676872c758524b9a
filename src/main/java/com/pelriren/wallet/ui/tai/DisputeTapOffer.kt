package com.pelriren.wallet.ui.tai

/**
 * The offer: which turn, and the bond it asks for.
 */
data class DisputeTapOffer(
    val turnId: String,
    val bondSats: Long,
)
