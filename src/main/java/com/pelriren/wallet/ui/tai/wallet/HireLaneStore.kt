package com.pelriren.wallet.ui.tai.wallet

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * The hiring lane's flag — a store beside the wallet lane's store, with the same contract.
 */
interface HireLaneStore : WalletLaneStore {
    /**
     * Live broadcast of the current value of the hiring flag; [enabled] reads from it.
     */
    val hireArmed: StateFlow<Boolean>

    /**
     * Because enabled is hireArmed itself, both always carry the same value, and an equal repeated
     * value is never re-emitted.
     */
    override val enabled: Flow<Boolean>
        get() = hireArmed
}
