package com.pelriren.wallet.wake

import kotlinx.coroutines.flow.StateFlow

/** The persistent mode as the UI sees it. */
interface PersistentSurface {
    /**
     * Also carries the latest verdict, so a collector sees the sentence a move returned.
     */
    val state: StateFlow<PersistentModeState>

    /** Switches the mode on, or asks for the exemption; returns the verdict. */
    fun arm(): String

    /** Switches the mode off; returns the verdict. */
    fun disarm(): String

    /** Call after every return to the foreground. */
    fun refresh()
}
