/*
 * Pairs one line of network-privacy text with a flag for amber display.
 */
package com.pelriren.wallet.ui.settings

data class NetworkPrivacyLine(
    val text: String,
    val amber: Boolean,
)
