/*
 * Counts nested enter and exit calls so the window's secure flag goes on at the first enter and
 * off at the last exit. A flag that was already set elsewhere is left alone.
 */
package com.pelriren.wallet.ui.backup

/**
 * Reference-counted wrapper over [SecureWindow.setSecureFlag]. The secure flag is:
 * - **set while ANY** secure-gated screen is active, and
 * - **cleared only once NONE** remain.
 *
 * The flag is only cleared if this controller was the one that set it.
 */
class SecureFlagController(private val window: SecureWindow) {
    private var depth = 0
    private var ownsFlag = false

    fun enter() {
        // If the flag is already on, ownsFlag stays false and exit never clears it.
        if (depth == 0 && !window.getSecureFlagSet()) {
            window.setSecureFlag()
            ownsFlag = true
        }
        depth++
    }

    fun exit() {
        // An unbalanced exit throws IllegalStateException before depth can go negative.
        check(depth > 0) { "SecureFlagController.exit() without a matching enter()" }
        // Example: enter, enter, exit leaves depth 1, so the flag stays on.
        depth--
        if (depth == 0 && ownsFlag) {
            window.clearSecureFlag()
            ownsFlag = false
        }
    }

    /** Current nesting depth. */
    val activeDepth: Int get() = depth
}
