package com.pelriren.wallet.persist

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * A [ReceiveCodesStore] held in process memory only; a fresh process starts empty. [codes] is a
 * hot state flow, so a `save` wakes a live collector.
 */
internal class InMemoryReceiveCodesStore(initial: ReceiveCodes? = null) : ReceiveCodesStore {
    private val state = MutableStateFlow(initial)

    override val codes: Flow<ReceiveCodes?> = state

    /** The held value — not part of [ReceiveCodesStore]. */
    val current: ReceiveCodes? get() = state.value

    override suspend fun save(codes: ReceiveCodes) {
        // Saving codes equal to the held ones wakes no collector, since a state flow skips equal
        // values.
        state.value = codes
    }

    override suspend fun erase() {
        // Null is the empty state, the same as a fresh store built with no initial codes.
        state.value = null
    }
}
