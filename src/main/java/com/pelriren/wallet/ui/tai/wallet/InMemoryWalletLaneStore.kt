package com.pelriren.wallet.ui.tai.wallet

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * In-memory twin for tests: seeds OFF by default; [writes] counts the flag MUTATIONS so a test
 * asserting "a cancelled grant writes NOTHING" has something to assert against. This is a test
 * double only — the real store is the DataStore; nothing here survives a process.
 */
class InMemoryWalletLaneStore(initiallyOn: Boolean = false) : WalletLaneStore {

    private val flow = MutableStateFlow(initiallyOn)
    override val enabled: Flow<Boolean> = flow

    var writes: Int = 0
        private set

    /**
     * writes rises on every call, even when setting the value already held. A test asserting zero
     * writes therefore proves set was never reached.
     */
    override suspend fun set(on: Boolean) {
        writes += 1
        flow.value = on
    }
}
