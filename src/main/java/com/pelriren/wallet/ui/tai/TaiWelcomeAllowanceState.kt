/*
 * Allowance snapshot: remainingSat stays null until a spent failure supplies a figure.
 */
package com.pelriren.wallet.ui.tai

data class TaiWelcomeAllowanceState(
    val allowanceSat: Long,
    val perAnswerCapSat: Long, val remainingSat: Long? = null,
    val spent: Boolean = false, val observedAt: Long = 0L,
)
