/*
 * Click callback that deletes its captured turn from memory by id.
 */
package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteTurnClick(
    private val chatScope: CoroutineScope,
    private val memory: TaiMemoryModel,
    private val turn: TaiTurn,
) : Function0<Unit> {
    override fun invoke() {
        // The delete runs in a coroutine launched on chatScope, so that scope's lifetime governs
        // it.
        chatScope.launch { memory.deleteTurn(turn.id) }
    }
}
