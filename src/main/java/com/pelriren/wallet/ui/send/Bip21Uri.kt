package com.pelriren.wallet.ui.send

/**
 * One decoded BIP-21 payment URI. Any/all fields may be null.
 */
data class Bip21Uri(
    val address: String?,
    val lightning: String?,
    val amountSats: Long?,
)
