package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** In-memory [TaiOptInStore] for the JVM. Counts writes so a test asserts LOAD doesn't persist anything
 *  and a grant/revoke does, once. */
internal class InMemoryTaiOptInStore(initiallyOn: Boolean = false) : TaiOptInStore {
    private val flow = MutableStateFlow(initiallyOn)
    override val enabled: Flow<Boolean> = flow

    var writes = 0
        private set

    override suspend fun set(on: Boolean) {
        // Counted even when on equals the current value, though the flow does not re-emit an equal
        // value.
        writes++
        flow.value = on
    }
}
