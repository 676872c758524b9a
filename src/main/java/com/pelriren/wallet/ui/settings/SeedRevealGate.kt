package com.pelriren.wallet.ui.settings

/**
 * The reveal gate as the settings page sees it: open, or refused with a
 * reason.
 */
sealed interface SeedRevealGate {
    data object Open : SeedRevealGate
    /**
     * Refused always carries a reason string; Open carries nothing.
     */
    data class Refused(val why: String) : SeedRevealGate
}
