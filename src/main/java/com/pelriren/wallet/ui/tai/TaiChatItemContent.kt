/*
 * Renders the chat turn at a lazy-list index as a TaiTurnRow, passing a null callback for each
 * action that is not offered.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import kotlinx.coroutines.CoroutineScope

internal class TaiChatItemContent(
    private val items: List<TaiTurn>,
    private val digDeeperOffered: (TaiTurn) -> Boolean,
    private val disputeOffered: (TaiTurn) -> Boolean,
    private val model: TaiChatModel,
    private val memory: TaiMemoryModel?,
    private val chatScope: CoroutineScope,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items.
        val turn = items[index]
        // Both predicates run again on each composition of this item.
        val offerDig = digDeeperOffered(turn)
        val offerDispute = disputeOffered(turn)
        // Without a memory model, both memory callbacks are null.
        TaiTurnRow(
            turn = turn,
            onDigDeeper = if (offerDig) digDeeperAction(model, turn) else null,
            onDispute = if (offerDispute) disputeAction(model, turn) else null,
            onRemember = memory?.let { memoryActionOne(chatScope, it, turn) },
            onForgetThat = memory?.let { memoryActionTwo(chatScope, it, turn) },
        )
    }
}
