package com.pelriren.wallet.ui.tai

/** One conversation: its id, its turns and an optional refusal. */
data class TaiConversationRecord(
    val id: String,
    val turns: List<TaiTurn>,
    val refusal: String?,
)
