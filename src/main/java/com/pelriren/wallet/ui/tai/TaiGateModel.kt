package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Tai's opt-in state, mirrored from the injected [TaiOptInStore]; writes
 * to the store run on [scope].
 */
class TaiGateModel(
    private val store: TaiOptInStore,
    private val scope: CoroutineScope,
) {
    /**
     * Reads false until the store's first emission, so tai shows as off until then.
     */
    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    init {
        scope.launch { store.enabled.collect { _enabled.value = it } }
    }

    /** Turn tai on. */
    fun turnOn() {
        // _enabled is not set directly. It changes only when the store emits the new value back.
        scope.launch { store.set(true) }
    }

    /** Turn tai off. */
    fun turnOff() {
        scope.launch { store.set(false) }
    }

}
