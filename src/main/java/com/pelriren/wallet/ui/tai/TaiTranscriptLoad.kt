package com.pelriren.wallet.ui.tai

/**
 * What the composable gets back reading a chat. `Loaded` and `Empty` are the
 * normal paths; `Refused` is the store saying no plainly, so the chat can show
 * the sentence instead of silently empty — the difference between a tampered
 * chat and one that was never said anything in.
 */
sealed interface TaiTranscriptLoad {
    data class Loaded(val conversationId: String, val turns: List<TaiTurn>) : TaiTranscriptLoad
    data object Empty : TaiTranscriptLoad
    /**
     * conversationId is nullable here, unlike in Loaded, so a refusal can be returned without
     * naming a chat.
     */
    data class Refused(val conversationId: String?, val refusal: TaiTranscriptRefusal) : TaiTranscriptLoad
}
