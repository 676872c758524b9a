package com.pelriren.wallet.ui.tai

/** An in-memory [TaiTranscriptStore] for the JVM — nothing survives the process. Models multi-conversation
 *  storage, counts writes (so a test can assert a skipped or no-op write does NOT persist), and injects a
 *  [restoreRefusal] to model the read-refusal verdicts without staging corrupt ciphertext. */
internal class InMemoryTaiTranscriptStore : TaiTranscriptStore {

    /** conversationId → turns, in insertion order. */
    val conversations: MutableMap<String, MutableList<TaiTurn>> = mutableMapOf()

    /** The active conversation, null when none has been opened. */
    var active: String? = null

    /** Writes made by [append] and [delete]. */
    var writes = 0
        private set

    var appends = 0
        private set

    var burns = 0
        private set

    /** When non-null, [restore] refuses with this reason instead of reading, until cleared. */
    var restoreRefusal: TaiTranscriptRefusal? = null

    /** When non-null, [append] returns this reason and writes nothing. */
    var appendRefusal: TaiTranscriptRefusal? = null

    /** When non-null, [burnAll] refuses with this reason AND leaves the conversations untouched. */
    var burnRefusal: TaiTranscriptRefusal? = null

    override suspend fun restore(): TaiTranscriptLoad {
        // The refusal carries the active id, which may be null.
        restoreRefusal?.let { return TaiTranscriptLoad.Refused(active, it) }
        val id = active ?: return TaiTranscriptLoad.Empty
        // toList hands back a copy, so later appends do not change the returned list. An active id
        // with no bucket loads as empty.
        return TaiTranscriptLoad.Loaded(id, conversations[id]?.toList().orEmpty())
    }

    /**
     * This ignores restoreRefusal and active. An unknown id yields an empty Loaded, not Empty.
     */
    override suspend fun load(conversationId: String): TaiTranscriptLoad =
        TaiTranscriptLoad.Loaded(conversationId, conversations[conversationId]?.toList().orEmpty())

    /** Whatever the test sets; reported as-is by [indexRefusal]. */
    var indexRefusalToReport: TaiTranscriptRefusal? = null

    override suspend fun indexRefusal(): TaiTranscriptRefusal? = indexRefusalToReport

    /**
     * active is listed even without a bucket. Set.plus keeps it from appearing twice when it
     * already has one.
     */
    override suspend fun conversationIds(): List<String> = (conversations.keys + listOfNotNull(active)).toList()

    override suspend fun activate(conversationId: String): TaiTranscriptRefusal? {
        active = conversationId
        // Creates an empty bucket so the id is listed. An existing bucket is kept as is.
        conversations.getOrPut(conversationId) { mutableListOf() }
        return null
    }

    override suspend fun append(conversationId: String, turn: TaiTurn): TaiTranscriptRefusal? {
        appendRefusal?.let { return it }
        // appends counts every accepted call, including an identical no-op. A refused append
        // counts neither appends nor writes.
        appends++
        val bucket = conversations.getOrPut(conversationId) { mutableListOf() }
        val existing = bucket.indexOfFirst { it.id == turn.id }
        when {
            // An identical turn leaves writes unchanged and skips pruning.
            existing >= 0 && bucket[existing] == turn -> return null // identical - no write at all
            existing >= 0 -> bucket[existing] = turn
            else -> bucket.add(turn)
        }
        writes++
        TaiTranscriptPruning.prune(bucket)
        return null
    }

    override suspend fun delete(conversationId: String, turnId: String): TaiTranscriptRefusal? {
        conversations[conversationId]?.removeAll { it.id == turnId }
        // Counted even when the conversation or turn does not exist.
        writes++
        return null
    }

    override suspend fun burnAll(): TaiTranscriptRefusal? {
        // Counted before the refusal check, so a refused burn still shows in burns.
        burns++
        burnRefusal?.let { return it }
        conversations.clear()
        active = null
        return null
    }
}
