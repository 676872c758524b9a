package com.pelriren.wallet.ui.tai

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class TaiChatModel(
    internal val scope: CoroutineScope,
    private val transcript: TaiTranscriptStore,
    private val conversationIdFactory: () -> String,
) {
    private val _turns = MutableStateFlow<List<TaiTurn>>(emptyList())

    private val _conversationId = MutableStateFlow<String?>(null)

    private val _transcriptRefusal = MutableStateFlow<String?>(null)

    internal var transcriptRestore: Job? = null
    // Sealed turns that arrive before the restore has finished wait here.
    private val transcriptBacklog = ArrayList<Pair<TaiTurn, String?>>()
    private var transcriptRestored = false

    /** Persist a sealed turn, targeted at [conversationId] if it's known. */
    private fun persist(sealed: TaiTurn, conversationId: String?) {
        if (!TaiTranscriptLaw.seals(sealed)) return
        if (!transcriptRestored) {
            // The turn keeps the conversation id it had when it was sealed, not whatever id is
            // open when the backlog is drained.
            transcriptBacklog += sealed to conversationId
            return
        }
        // Once the restore has finished, each sealed turn is written in its own coroutine; any
        // refusal from the store is kept as the visible refusal sentence.
        scope.launch { sealTurn(sealed, conversationId) }
    }

    private suspend fun sealTurn(sealed: TaiTurn, conversationId: String?) {
        val id = conversationId ?: ensureConversation()
        transcript.append(id, sealed)?.let { _transcriptRefusal.value = it.sentence }
    }

    /** The open conversation's id, minting and activating one on demand. */
    private suspend fun ensureConversation(): String =
        _conversationId.value ?: conversationIdFactory().also {
            // The id is stored before the suspending activate, so callers arriving during
            // activation reuse it instead of minting another.
            _conversationId.value = it
            transcript.activate(it)?.let { refusal -> _transcriptRefusal.value = refusal.sentence }
        }

    /** The open conversation's id; mints one and activates it in the background when there is none. */
    fun conversationForNewBond(): String {
        _conversationId.value?.let { return it }
        val id = conversationIdFactory()
        _conversationId.value = id
        scope.launch {
            // activate only after the restore has finished
            transcriptRestore?.join()
            transcript.activate(id)?.let { _transcriptRefusal.value = it.sentence }
        }
        return id
    }

    /**
     * Every kept conversation, sorted by id: the open one's turns come from memory, the rest
     * from disk. A refused transcript carries its refusal sentence in its own record.
     */
    suspend fun allConversations(): List<TaiConversationRecord> {
        transcriptRestore?.join()
        // Both values are read once before the disk loads suspend, so the open record shows a
        // single moment.
        val openId = _conversationId.value
        val openTurns = _turns.value
        val ids = buildSet {
            // The open id may not be on disk yet; the set removes the duplicate when it is.
            if (openId != null) add(openId)
            addAll(transcript.conversationIds())
        }.sorted()
        return ids.map { id ->
            if (id == openId) return@map TaiConversationRecord(id, openTurns, null)
            when (val loaded = transcript.load(id)) {
                is TaiTranscriptLoad.Loaded -> TaiConversationRecord(id, loaded.turns, null)
                is TaiTranscriptLoad.Refused -> TaiConversationRecord(id, emptyList(), loaded.refusal.sentence)
                TaiTranscriptLoad.Empty -> TaiConversationRecord(id, emptyList(), null)
            }
        }
    }

    /** The index's refusal sentence when the conversations can't be listed (null when they can). */
    suspend fun conversationsUnlistable(): String? {
        transcriptRestore?.join()
        return transcript.indexRefusal()?.sentence
    }
}
