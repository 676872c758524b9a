package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects the escalated-turn-ids flow, adding every emitted turn id to the in-memory
 * set. Adds only — never removes.
 */
internal class EscalatedTurnIdsCollector(private val model: TaiChatModel) : FlowCollector<Set<String>> {
    /**
     * @param value the latest emitted id set — added to
     *   [TaiChatModel.escalatedTurnIds] without removing any prior entry.
     */
    override suspend fun emit(value: Set<String>) {
        // Adds only, so an id missing from a later emission stays; a repeated id changes nothing.
        model.escalatedTurnIds.addAll(value)
    }
}
