package com.pelriren.wallet.ui

/**
 * The state of a copy confirmation: [copied] is true while the "Copied" flash
 * is showing.
 */
class CopyFlash internal constructor(val copied: Boolean, private val onFire: () -> Unit) {
    /** Starts the "Copied" flash. */
    fun fire() = onFire()
}
