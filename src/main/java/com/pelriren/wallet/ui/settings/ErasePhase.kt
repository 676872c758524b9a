package com.pelriren.wallet.ui.settings

/** The phases of the erase flow. */
sealed interface ErasePhase {
    data object Armed : ErasePhase
    data object Erasing : ErasePhase
    /**
     * stoppedOnly is true when no teardown was joined; files remain.
     */
    data class Done(val stoppedOnly: Boolean) : ErasePhase
}
