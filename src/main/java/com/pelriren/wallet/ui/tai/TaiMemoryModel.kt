package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiTrust
import com.pelriren.wallet.ui.tai.wallet.WalletRecord
import com.pelriren.wallet.ui.tai.worker.WorkerRoad
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Pretty-printed so an exported memory file can be read by a person.
 */
internal val exportJson = Json {
    prettyPrint = true
}

/**
 * This message, FACT_TOO_LONG and TOO_MANY_FACTS all promise that nothing was changed.
 */
const val BLANK_FACT = "a fact needs some words in it. Nothing was changed."

/// The suggested file name for a memory export: a constant.
const val EXPORT_FILE_NAME = "tai-memory.json"

const val FACT_TOO_LONG =
    "that's longer than tai keeps one fact. Shorten it and try again — nothing was changed."

/// Shown when the erase left memory behind that can still be read.
const val TAI_MEMORY_ERASE_RESIDUE_HERE =
    "this phone wouldn't let go of what tai remembered — the erase stopped there, and it is" +
        " still readable. Try again."

const val TOO_MANY_FACTS =
    "tai is holding as many facts as it can on this phone. Delete one above to make room — nothing was changed."

/**
 * The Memory sheet's state: the digest, pin/edit/forget of facts, export, and erase. The
 * transcript itself stays with [TaiChatModel].
 */
class TaiMemoryModel internal constructor(
    private val chat: TaiChatModel,
    private val store: TaiFactStore = InMemoryTaiFactStore(),
    private val scope: CoroutineScope? = null,
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
    /** Carries the hosted erase to the companion.
     *  Optional: without it a hosted erase ends as [HostedErase.Unreachable]. */
    private val road: WorkerRoad? = null,
    private val linkProvider: () -> TaiCompanionLink? = { chat.link.value },
) {
    /** The facts this phone keeps.
     * Loaded from [store] by [restore] and written back on every change. */
    private val _facts = MutableStateFlow<List<TaiFact>>(emptyList())
    val facts: StateFlow<List<TaiFact>> = _facts.asStateFlow()

    /** The last refusal to show: an empty or overlong fact, a full store, a load gone wrong,
     *  a failed write. */
    private val _refusal = MutableStateFlow<String?>(null)
    val refusal: StateFlow<String?> = _refusal.asStateFlow()

    init {
        // The pinned facts travel with every turn the chat sends.
        chat.pinnedFacts = ::pinnedTexts
        // restore only touches store, _facts and _refusal, all set up above this block. The
        // properties declared below are not initialized yet when init runs. If restore ever reads
        // them, or this block moves higher, a scope that starts the coroutine at once could reach
        // them unset.
        scope?.let { launch ->
            launch.launch { restore() }
        }
    }

    /** Set when erase-all could not prove everything gone; null otherwise. */
    private val _eraseResidue = MutableStateFlow<String?>(null)
    val eraseResidue: StateFlow<String?> = _eraseResidue.asStateFlow()

    /** Whether what hosted tai remembered is gone too, and if not, why. */
    sealed interface HostedErase {
        /** No hosted erase asked, or its answer no longer belongs to the paired companion. */
        data object Idle : HostedErase
        /** In flight. */
        data object Asking : HostedErase
        /** The companion answered with what it erased on its side. */
        data class Erased(
            val chatTurns: Long,
            val storedReplies: Long,
            val followup: Boolean,
        ) : HostedErase
        /** The companion had already erased its side. */
        data object AlreadyErased : HostedErase
        /** The companion refused, with its [code]. */
        data class Refused(val code: String) : HostedErase
        /** The companion answered, but not with a state this erase understands. */
        data object UnknownAnswer : HostedErase
        /** Nothing answered, or there was no road to ask on. Local memory is erased regardless. */
        data object Unreachable : HostedErase
        /** The companion answers but is too old for this erase. */
        data object CompanionOutdated : HostedErase

        // Only Asking counts as in flight. Every answer, including Unreachable, ends it.
        val inFlight: Boolean get() = this == Asking
    }

    private val _hostedErase = MutableStateFlow<HostedErase>(HostedErase.Idle)
    val hostedErase: StateFlow<HostedErase> = _hostedErase.asStateFlow()

    /** Keeps [beginErase] from starting a second erase while one runs. */
    private val eraseInFlight = AtomicBoolean(false)

    /** Loads the stored facts. A refused load is said plainly and shows no facts; expired facts
     *  are dropped here and the drop is written back. */
    suspend fun restore() {
        when (val loaded = store.load()) {
            is TaiFactLoad.Refused -> {
                _refusal.value = loaded.refusal.sentence
                _facts.value = emptyList()
            }
            is TaiFactLoad.Loaded -> {
                _refusal.value = null
                val now = nowEpochSeconds()
                val live = TaiFact.purgeExpired(loaded.facts, now)
                _facts.value = live
                // A save happens only when something expired, so a plain load never writes.
                if (live.size != loaded.facts.size) persist(live)
            }
        }
    }

    /** Write-back, best-effort: a failed write says so through [refusal]. */
    private suspend fun persist(facts: List<TaiFact>) {
        val refusal = store.save(facts)
        // save returns null on success. Only a failure replaces the refusal.
        if (refusal != null) _refusal.value = refusal.sentence
    }

    /** The facts not yet expired at the current time. */
    private fun live(): List<TaiFact> = TaiFact.purgeExpired(_facts.value, nowEpochSeconds())

    /** The sheet's digest: turn count and bytes, pinned and quarantined counts, and the live
     *  facts. */
    fun digest(): TaiMemoryDigest {
        val turns = chat.turns.value
        val facts = live()
        return TaiMemoryDigest(
            turns.size,
            turns.sumOf(::turnBytes),
            facts.count { it.tier == TaiFactTier.PINNED },
            facts.count { it.tier == TaiFactTier.QUARANTINED },
            facts,
        )
    }

    // Newest first by creation time.
    fun pendingDigest(): List<TaiFact> =
        live().filter { it.tier == TaiFactTier.QUARANTINED }.sortedByDescending { it.createdAt }

    fun pinnedTexts(): List<String> =
        live().filter { it.tier == TaiFactTier.PINNED }.map { it.text }

    /** Pins one turn's text as a fact. */
    suspend fun remember(turn: TaiTurn): TaiFact? =
        mint(turn.text, provenanceOf(turn), turn.id, TaiFactTier.PINNED)

    /**
     * Extraction enters here, as a proposal: the fact starts quarantined and carries the
     * provenance of its source turn.
     */
    suspend fun proposeFact(text: String, provenance: TaiTrust, sourceTurnId: String): TaiFact? =
        mint(text, provenance, sourceTurnId, TaiFactTier.QUARANTINED)

    private suspend fun mint(
        text: String,
        provenance: TaiTrust,
        sourceTurnId: String,
        requestedTier: TaiFactTier,
    ): TaiFact? {
        if (text.isBlank()) {
            _refusal.value = "a fact needs some words in it. Nothing was changed."
            return null
        }
        if (text.length > TaiFactCodec.MAX_FACT_CHARS) {
            _refusal.value = "that's longer than tai keeps one fact. Shorten it and try again — nothing was changed."
            return null
        }
        val live = live()
        // The cap of 500 counts only live facts. Expired ones neither hold a slot nor survive this
        // write.
        if (live.size >= TaiFactCodec.MAX_FACTS) {
            // A full store refuses; nothing is evicted to make room.
            _refusal.value = "tai is holding as many facts as it can on this phone. Delete one above to make room — nothing was changed."
            return null
        }
        val fact = TaiFact.mint(idFactory(), text, provenance, sourceTurnId, requestedTier, nowEpochSeconds())
        // Built from live rather than _facts, so facts that expired since the last write drop out
        // in the same save.
        val updated = live + fact
        _facts.value = updated
        _refusal.value = null
        persist(updated)
        return fact
    }

    /** Replaces a fact's text and stamps when the owner edited it; the old text is not kept. */
    suspend fun editFact(id: String, text: String) {
        // The same limits as mint. The 1000 is in UTF-16 chars, not bytes.
        if (text.isBlank() || text.length > TaiFactCodec.MAX_FACT_CHARS) {
            _refusal.value = if (text.isBlank()) {
                "a fact needs some words in it. Nothing was changed."
            } else {
                "that's longer than tai keeps one fact. Shorten it and try again — nothing was changed."
            }
            return
        }
        val updated = live().map {
            if (it.id == id) it.copy(text = text, userEditedAt = nowEpochSeconds()) else it
        }
        // Equal only when no fact has this id and none expired. Then nothing is written. Otherwise
        // the new userEditedAt always makes it differ.
        if (updated == _facts.value) return
        _facts.value = updated
        _refusal.value = null
        persist(updated)
    }

    /** Pins a fact and drops its expiry; its provenance is unchanged. */
    suspend fun promote(id: String) {
        val updated = live().map {
            // Promoting a fact already pinned with no expiry leaves it equal, so the check below
            // skips the write.
            if (it.id == id) it.copy(tier = TaiFactTier.PINNED, expiresAt = null) else it
        }
        if (updated == _facts.value) return
        _facts.value = updated
        persist(updated)
    }

    suspend fun deleteFact(id: String) {
        val updated = live().filter { it.id != id }
        // A smaller list means the id was found or something expired. Either way the list is
        // written back.
        if (updated.size == _facts.value.size) return
        _facts.value = updated
        persist(updated)
    }

    suspend fun deleteTurn(turnId: String) {
        chat.deleteTurn(turnId)
    }

    /** Erases the transcript and every fact, and returns what was proven gone. */
    suspend fun eraseAll(): TaiMemoryEraseVerdict {
        // In-memory state is cleared before the store is burned, so the sheet shows nothing even
        // when a burn fails. The verdict reports each burn separately.
        chat.eraseAll()
        _facts.value = emptyList()
        _refusal.value = null
        val factsGone = store.burnAll()
        // A null result from the transcript burn means it completed.
        val transcriptGone = chat.awaitTranscriptBurn() == null
        return TaiMemoryEraseVerdict(factsGone, transcriptGone)
    }

    /** Which road a hosted erase takes, judged from the paired link alone. */
    enum class EraseRoad { Unpaired, OwnMac, Hosted }

    fun eraseRoad(): EraseRoad {
        val link = linkProvider() ?: return EraseRoad.Unpaired
        return if (TaiProvisioningDoor.isHosted(link)) EraseRoad.Hosted else EraseRoad.OwnMac
    }

    /**
     * The one erase entry: burns local memory first, then, when the pairing is hosted, asks the
     * companion to erase its side. A call while an erase runs does nothing.
     */
    fun beginErase() {
        // With no scope nothing is launched and the flag is never taken, so a later call with a
        // scope is not blocked.
        val scope = scope ?: return
        // Only one caller wins the flip from false to true. Every other call returns here until
        // the finally block clears the flag.
        if (!eraseInFlight.compareAndSet(false, true)) return
        val link = linkProvider()
        val hosted = link != null && TaiProvisioningDoor.isHosted(link)
        // Set before launching so the sheet shows the hosted erase as asking straight away. The
        // hosted decision is made once here, from the same link the answer is later checked
        // against.
        if (hosted) _hostedErase.value = HostedErase.Asking
        scope.launch {
            try {
                val verdict = eraseAll()
                // A residue is reported only when the verdict is not fully gone. Success clears
                // any earlier residue.
                _eraseResidue.value = if (verdict.gone) null
                else "this phone wouldn't let go of what tai remembered — the erase stopped there, and it is still readable. Try again."
                // The hosted erase is asked even when local storage kept a residue.
                if (hosted && link != null) {
                    eraseHostedAndAwait(link)
                }
            } finally {
                // Cleared in finally so a throwing eraseAll or hosted request cannot leave erase
                // locked for good.
                eraseInFlight.set(false)
            }
        }
    }

    /** Asks the companion behind [link] to erase its side and publishes the answer as
     *  [hostedErase]. */
    internal suspend fun eraseHostedAndAwait(link: TaiCompanionLink) {
        // Set again because this is also reachable directly, not only through beginErase.
        _hostedErase.value = HostedErase.Asking
        val road = road
        if (road == null) {
            _hostedErase.value = HostedErase.Unreachable
            return
        }
        val reply = TaiEraseWire.eraseHosted(road, link)
        // The answer only counts for the companion it was asked of: the pairing can change
        // mid-flight.
        if (linkProvider()?.companionId != link.companionId) {
            _hostedErase.value = HostedErase.Idle
            return
        }
        _hostedErase.value = when (reply) {
            is TaiEraseWire.EraseReply.Erased ->
                HostedErase.Erased(reply.chatTurns, reply.storedReplies, reply.followup)
            TaiEraseWire.EraseReply.AlreadyErased -> HostedErase.AlreadyErased
            is TaiEraseWire.EraseReply.Refused -> HostedErase.Refused(reply.code)
            TaiEraseWire.EraseReply.UnknownState -> HostedErase.UnknownAnswer
            TaiEraseWire.EraseReply.CompanionOutdated -> HostedErase.CompanionOutdated
            // Nothing answered: local memory is gone, the companion was not reached.
            TaiEraseWire.EraseReply.NoAnswer -> HostedErase.Unreachable
        }
    }

    /** The whole memory as one schema-versioned JSON document. Conversations go in by shape
     *  only (id, earliest turn time, turn count), never their titles. */
    suspend fun exportJson(): String {
        val shelf = chat.allConversations()
        val records = chat.conversationsUnlistable()
        val activeConversationId = chat.conversationId.value
        val facts = live()
        return exportJson.encodeToString(
            JsonObject.serializer(),
            buildJsonObject {
                // The active conversation, so an import can reopen it. Absent before any
                // conversation exists.
                if (activeConversationId != null) {
                    put("activeConversationId", activeConversationId)
                }
                putJsonArray("conversations") {
                    for (conversation in shelf) {
                        addJsonObject {
                            // The earliest turn's time, or 0 for a conversation with no turns.
                            put("createdAt", conversation.turns.minOfOrNull { it.unixTime } ?: 0L)
                            put("id", conversation.id)
                            put("turnCount", conversation.turns.size)
                            if (conversation.refusal != null) put("unreadable", conversation.refusal)
                        }
                    }
                }
                // Present only when the conversation listing could not be read.
                records?.let { put("conversationsUnreadable", it) }
                putJsonArray("facts") {
                    for (fact in facts) addJsonObject {
                        put("createdAt", fact.createdAt)
                        fact.expiresAt?.let { put("expiresAt", it) }
                        put("id", fact.id)
                        put("provenance", fact.provenance.factWire)
                        fact.sourceTurnId?.let { put("sourceTurnId", it) }
                        put("text", fact.text)
                        put("tier", fact.tier.wire)
                        fact.userEditedAt?.let { put("userEditedAt", it) }
                    }
                }
                put("schemaVersion", EXPORT_SCHEMA_VERSION)
                put(
                    "turns",
                    buildJsonArray {
                        // Turns from every conversation go into one flat array. Each is tagged
                        // with its conversationId so an import can regroup them.
                        for (conversation in shelf) for (turn in conversation.turns) {
                            add(
                                JsonObject(
                                    TaiTurnCodec.encodeTurn(turn) +
                                        ("conversationId" to JsonPrimitive(conversation.id))
                                )
                            )
                        }
                    },
                )
            },
        )
    }

    /** The export's file name. */
    val exportFileName: String
        get() = "tai-memory.json"

    companion object {
        /** The export's schema version. */
        const val EXPORT_SCHEMA_VERSION = 2

        /** The transcript's byte cap. */
        const val TRANSCRIPT_CAP_BYTES = 524288

        /** The estimated stored bytes of one turn: its text and side fields plus a fixed
         *  overhead. */
        fun turnBytes(turn: TaiTurn): Int {
            fun utf8(s: String?) = s?.toByteArray(Charsets.UTF_8)?.size ?: 0
            // For example, a turn whose text is "hello" with no side fields and no cost comes to 5
            // + 64 = 69 bytes. A cost adds 24, giving 93. Lengths are UTF-8 bytes, so "é" counts
            // 2.
            return turn.text.toByteArray(Charsets.UTF_8).size +
                utf8(turn.route) +
                searchBytes(turn.search) +
                utf8(turn.pickNote) +
                utf8(turn.hireNote) +
                utf8(turn.escalation) +
                walletBytes(turn.wallet) +
                (if (turn.cost != null) 24 else 0) +
                64 // the record's own scalars and framing
        }

        private fun walletBytes(wallet: WalletRecord?): Int {
            if (wallet == null) return 0
            fun utf8(s: String?) = s?.toByteArray(Charsets.UTF_8)?.size ?: 0
            // Each binding counts its key, kind and value. A null bindings map counts 0.
            return utf8(wallet.plan) + (wallet.bindings?.entries?.sumOf { (k, v) ->
                utf8(k) + utf8(v.kind) + utf8(v.value)
            } ?: 0) + utf8(wallet.refusalKind?.wire)
        }

        private fun searchBytes(trail: TaiSearchTrail?): Int {
            if (trail == null) return 0
            fun utf8(s: String?) = s?.toByteArray(Charsets.UTF_8)?.size ?: 0
            return (trail.queries + trail.sources.flatMap {
                listOfNotNull(it.url, it.title, it.pageAge, it.via)
            } + trail.failures.flatMap { listOf(it.tool, it.errorCode) })
                .sumOf { utf8(it) + 8 }
        }

        /** The provenance a turn's words carry: whether tai wrote them, and by which route. */
        fun provenanceOf(turn: TaiTurn): TaiTrust = TaiTrust.forTurn(
            turn.role == TaiRole.TAI,
            turn.route,
        )
    }
}
