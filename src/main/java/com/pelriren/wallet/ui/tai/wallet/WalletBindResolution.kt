package com.pelriren.wallet.ui.tai.wallet

/**
 * Unbound means the shape fits but the value is missing or out of range. TypeConflict means the
 * shape or class never fits.
 */
sealed interface WalletBindResolution {
    data class Bound(val binding: WalletBinding) : WalletBindResolution
    /** The path fits the output, but there is no value to bind. */
    data object Unbound : WalletBindResolution
    /** The path or token class does not fit the output. */
    data object TypeConflict : WalletBindResolution
}
