package com.pelriren.wallet.ui.tai

/**
 * The chat transcript store. Ops that can fail hand back a typed refusal
 * instead of throwing, so the composable can show its sentence.
 */
interface TaiTranscriptStore {
    /** Make `conversationId` the active chat. */
    suspend fun activate(conversationId: String): TaiTranscriptRefusal?

    /** Load the active chat's transcript. */
    suspend fun restore(): TaiTranscriptLoad

    /** Load `conversationId`'s transcript. */
    suspend fun load(conversationId: String): TaiTranscriptLoad

    /** Append `turn` to `conversationId`'s transcript. */
    suspend fun append(conversationId: String, turn: TaiTurn): TaiTranscriptRefusal?

    /** Delete one turn from that chat's transcript. */
    suspend fun delete(conversationId: String, turnId: String): TaiTranscriptRefusal?

    /** Wipe every stored transcript. */
    suspend fun burnAll(): TaiTranscriptRefusal?

    /** The ids of the stored chats. */
    suspend fun conversationIds(): List<String>

    /** Why `conversationIds` had to stop, when this store is the reader that knows. */
    suspend fun indexRefusal(): TaiTranscriptRefusal?
}
