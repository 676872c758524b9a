package com.pelriren.wallet.ui.tai

/**
 * The haptic pulse fired when a success lands.
 */
fun interface TaiSuccessHaptic {
    /**
     * Returns whether a pulse fired; NONE always returns false.
     */
    fun fire(): Boolean

    companion object {
        /** No haptic. */
        val NONE: TaiSuccessHaptic = TaiSuccessHaptic { false }
    }
}
