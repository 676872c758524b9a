/*
 * Two variants describe where a key is held, each fixing its display label at construction; only
 * Tee carries a reason, the optional StrongBox refusal.
 */
package com.pelriren.wallet.ui.tai.wire

/** Where a generated secret lives; [label] names it for display. */
interface KeyHardware {
    val label: String

    /**
     * The key is held in the TEE; [strongBoxRefusal] is why StrongBox was not used, or `null` when no
     * refusal was recorded.
     */
    data class Tee(val strongBoxRefusal: String?) : KeyHardware {
        /**
         * Example: Tee("unavailable") labels itself "TEE (StrongBox refused: unavailable)", while
         * Tee(null) is plain "TEE".
         */
        override val label: String = if (strongBoxRefusal == null) "TEE" else "TEE (StrongBox refused: $strongBoxRefusal)"
    }

    /** The key is held in StrongBox. */
    data object StrongBox : KeyHardware {
        override val label: String = "StrongBox"
    }
}
