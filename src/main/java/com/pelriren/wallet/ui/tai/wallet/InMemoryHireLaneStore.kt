package com.pelriren.wallet.ui.tai.wallet

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Test twin: like [InMemoryWalletLaneStore], with the [hireArmed] broadcast. [writes] lets a test
 * prove a cancelled flip persisted NOTHING.
 */
class InMemoryHireLaneStore(initiallyOn: Boolean = false) : HireLaneStore {

    /**
     * The mutable flow stays private, and readers get only the read-only hireArmed view.
     */
    private val flow = MutableStateFlow(initiallyOn)
    override val hireArmed: StateFlow<Boolean> = flow.asStateFlow()

    var writes: Int = 0
        private set

    /**
     * writes counts every call, including one that rewrites the value already held, so it measures
     * attempts rather than changes.
     */
    override suspend fun set(on: Boolean) {
        writes += 1
        flow.value = on
    }
}
