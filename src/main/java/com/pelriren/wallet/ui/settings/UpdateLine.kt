package com.pelriren.wallet.ui.settings

/**
 * One line of update text for the screen, optionally shown in amber. Plain data so the policy stays JVM-testable.
 */
data class UpdateLine(
    val text: String?,
    val amber: Boolean,
    /** The door to hand to the system, if the line offers a download. */
    val download: UpdateDoor? = null,
)
