/*
 * Click callback that saves its captured turn through the memory model.
 */
package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RememberTurnClick(
    private val chatScope: CoroutineScope,
    private val memory: TaiMemoryModel,
    private val turn: TaiTurn,
) : Function0<Unit> {
    override fun invoke() {
        // The save runs in a coroutine launched on chatScope, so that scope's lifetime governs it.
        chatScope.launch { memory.remember(turn) }
    }
}
