package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wire.SealKeyProvider
import com.pelriren.wallet.ui.tai.wire.SealRefusal
import com.pelriren.wallet.ui.tai.wire.SealedFileStore
import com.pelriren.wallet.ui.tai.wire.SealedLogStore
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Transcript store: one [SealedLogStore] per conversation, sealed with [keys] under a per-conversation role and named inside [dir] by a digest
 * of the conversation id. A sealed pointer file records the active conversation, and a sealed index lists the activated conversation ids.
 *
 * A conversation whose file fails with a file fault, or whose records cannot be decoded, is set aside as `<name>.torn-<epoch-seconds>` and
 * continues empty. A refusal that is not a file fault is returned and leaves the data untouched.
 *
 * The index is not authoritative for existence — [conversationIds] unions it with the active pointer. It is capped at [INDEX_CAP] ids, oldest
 * dropped first.
 */
class SealedTaiTranscriptStore(
    private val dir: File,
    private val keys: SealKeyProvider,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
) : TaiTranscriptStore {
    // A single lock serializes every operation across all conversations, including the pointer and
    // index.
    private val ml = Mutex()
    // Touched only while holding the lock.
    private val open = HashMap<String, Conversation>()
    internal val pointer = SealedFileStore(File(dir, "active.sealed"), POINTER_ROLE, keys)
    private val index = SealedFileStore(File(dir, "conversations.sealed"), INDEX_ROLE, keys)

    /** One conversation's resident state. [turns] is null until it first loads, and again once it can no longer be trusted. */
    private inner class Conversation(val id: String) {
        val file = File(dir, fileName(id))
        var log = SealedLogStore(file, role(id), keys)
        var turns: MutableList<TaiTurn>? = null

        /** How many records [log] currently holds, so an append knows when to compact. */
        var records = 0L
    }

    private fun conversation(id: String): Conversation = open.getOrPut(id) { Conversation(id) }

    override suspend fun restore(): TaiTranscriptLoad =
        ml.withLock {
            withContext(io) {
                val pointed =
                    try {
                        pointer.read()
                    } catch (refusal: SealRefusal) {
                        return@withContext TaiTranscriptLoad.Refused(null, TaiTranscriptRefusal.of(refusal))
                    }
                if (pointed == null) return@withContext TaiTranscriptLoad.Empty
                val id = pointed.toString(Charsets.UTF_8)
                // The id is null because the pointed bytes are not a valid conversation id.
                if (!TaiTranscriptLaw.validId(id)) return@withContext TaiTranscriptLoad.Refused(null, TaiTranscriptRefusal.format())
                loadLocked(id)
            }
        }

    override suspend fun load(conversationId: String): TaiTranscriptLoad =
        ml.withLock {
            withContext(io) {
                loadLocked(conversationId)
            }
        }

    /** Loads [id] with the lock already held. No turns means the read is untrusted, so the load is refused rather than shown empty. */
    private fun loadLocked(id: String): TaiTranscriptLoad {
        if (!TaiTranscriptLaw.validId(id)) {
            return TaiTranscriptLoad.Refused(id, TaiTranscriptRefusal.format())
        }
        val c = conversation(id)
        val refusal = ensureRead(c)
        val turns = c.turns
        // A refusal with turns present, from a set-aside or a failed compaction, is still refused
        // on this load. The next load finds the turns cached and returns them.
        if (refusal == null && turns != null) {
            return TaiTranscriptLoad.Loaded(id, turns.toList())
        }
        return TaiTranscriptLoad.Refused(id, refusal ?: TaiTranscriptRefusal.format())
    }

    override suspend fun activate(conversationId: String): TaiTranscriptRefusal? =
        ml.withLock {
            withContext(io) {
                if (!TaiTranscriptLaw.validId(conversationId)) return@withContext TaiTranscriptRefusal.format()
                try {
                    pointer.write(conversationId.toByteArray(Charsets.UTF_8))
                } catch (refusal: SealRefusal) {
                    return@withContext TaiTranscriptRefusal.of(refusal)
                }
                // The pointer is written first, so a refused index write still leaves this
                // conversation reachable through the pointer.
                writeIndexLocked(conversationId)
            }
        }

    private fun writeIndexLocked(id: String): TaiTranscriptRefusal? {
        val read = readIndexLocked()
        // Stopping here keeps an unreadable index from being overwritten by a list holding only
        // this id.
        if (read.refusal != null) return read.refusal
        val ids = LinkedHashSet(read.ids)
        // An id already listed keeps its old position and nothing is written.
        if (!ids.add(id)) return null
        // Oldest ids drop first.
        val capped = if (ids.size > INDEX_CAP) ids.toList().takeLast(INDEX_CAP) else ids.toList()
        return try {
            index.write(capped.joinToString("\n").toByteArray(Charsets.UTF_8))
            null
        } catch (refusal: SealRefusal) {
            TaiTranscriptRefusal.of(refusal)
        }
    }

    private fun readIndexLocked(): IndexRead =
        try {
            val bytes = index.read()
            val ids =
                if (bytes == null) {
                    emptyList()
                } else {
                    bytes.toString(Charsets.UTF_8).split('\n').filter(TaiTranscriptLaw::validId)
                }
            IndexRead(ids, null)
        } catch (refusal: SealRefusal) {
            IndexRead(emptyList(), TaiTranscriptRefusal.of(refusal))
        }

    override suspend fun indexRefusal(): TaiTranscriptRefusal? =
        ml.withLock { withContext(io) { readIndexLocked().refusal } }

    override suspend fun conversationIds(): List<String> =
        ml.withLock {
            withContext(io) {
                // A refusal on the index does not hide the pointed conversation — the two fail separately.
                val out = LinkedHashSet(readIndexLocked().ids)
                try {
                    // An invalid pointed id is skipped here, while restore refuses it.
                    pointer.read()?.toString(Charsets.UTF_8)?.takeIf(TaiTranscriptLaw::validId)?.let(out::add)
                } catch (ignored: SealRefusal) {
                    // No pointer to add; the index list on its own still answers.
                }
                out.toList()
            }
        }

    override suspend fun append(
        conversationId: String,
        turn: TaiTurn,
    ): TaiTranscriptRefusal? =
        ml.withLock {
            withContext(io) {
                if (!TaiTranscriptLaw.validId(conversationId)) return@withContext TaiTranscriptRefusal.format()
                val c = conversation(conversationId)
                val corrupted = ensureRead(c)
                // A refusal with turns present means the file was set aside and the conversation
                // now starts empty. The append goes ahead and the refusal is returned after it.
                val turns = c.turns ?: return@withContext corrupted ?: TaiTranscriptRefusal.format()
                // A retried append of a turn we already hold writes nothing.
                val existing = turns.indexOfFirst { it.id == turn.id }
                if (existing >= 0) {
                    // An identical retry still returns any refusal from the read, such as a
                    // set-aside, so the caller learns that earlier history was lost.
                    if (turns[existing] == turn) return@withContext corrupted
                    // A re-answer replaces the stale answer: the turn keeps its id and its position.
                    turns[existing] = turn
                } else {
                    turns.add(turn)
                }
                try {
                    // Each record holds a one-turn list, and decode accepts a list per record.
                    c.log.append(TaiTurnCodec.encode(listOf(turn)).toByteArray(Charsets.UTF_8))
                    c.records++
                } catch (refusal: SealRefusal) {
                    if (existing >= 0) {
                        // A replaced turn's previous value is already overwritten and cannot be
                        // put back, so the conversation is marked unread and the next call reads
                        // the log again.
                        c.turns = null
                    } else {
                        // Undoes the add of a new turn, which is always the last element, so
                        // memory again matches the log.
                        turns.removeAt(turns.lastIndex)
                    }
                    return@withContext TaiTranscriptRefusal.of(refusal)
                }
                val pruned = TaiTranscriptPruning.prune(turns)
                // Skip the rewrite unless pruning changed the list or the log has grown more than REBIND_SLACK records past the live turns
                // ([records] counts records, [turns] counts turns).
                if (!pruned && c.records <= turns.size + REBIND_SLACK) return@withContext corrupted
                compact(c) ?: corrupted
            }
        }

    override suspend fun delete(
        conversationId: String,
        turnId: String,
    ): TaiTranscriptRefusal? =
        ml.withLock {
            withContext(io) {
                if (!TaiTranscriptLaw.validId(conversationId)) return@withContext TaiTranscriptRefusal.format()
                val c = conversation(conversationId)
                val refusal = ensureRead(c)
                val turns = c.turns
                // No turns means no verifiable ground truth: a delete must not claim success over history it cannot see.
                if (turns == null) return@withContext refusal ?: TaiTranscriptRefusal.format()
                val before = turns.size
                // An unknown turn id writes nothing and returns only the refusal from the read, if
                // any.
                turns.removeAll { it.id == turnId }
                if (turns.size != before) {
                    compact(c)?.let {
                        // A refused rewrite leaves the removed turn in the log, so the conversation
                        // is marked unread and the next call reads the log again.
                        c.turns = null
                        return@withContext it
                    }
                }
                refusal
            }
        }

    override suspend fun burnAll(): TaiTranscriptRefusal? =
        ml.withLock {
            withContext(io) {
                // Clearing the cache first means that even a failed delete leaves no turns
                // resident. The next call reads from disk.
                open.clear()
                // A directory that is already absent counts as burned.
                if (!dir.exists()) return@withContext null
                dir.deleteRecursively()
                if (dir.exists()) {
                    return@withContext TaiTranscriptRefusal.io(java.io.IOException("the sealed transcript directory could not be removed"))
                }
                null
            }
        }

    /**
     * Load [c] from its log on first use. Returns the refusal in force for the conversation's read, if any. A read that dropped a torn tail
     * compacts the log.
     */
    private fun ensureRead(c: Conversation): TaiTranscriptRefusal? {
        if (c.turns != null) return null
        val records =
            try {
                c.log.readAll()
            } catch (refusal: SealRefusal) {
                val r = TaiTranscriptRefusal.of(refusal)
                // Only a file fault sets the file aside. Any other refusal leaves turns null and
                // the file untouched, so every later read is refused.
                return if (r.isFileFault) setAside(c, r) else r
            }
        val merged = LinkedHashMap<String, TaiTurn>()
        // The log can carry the same id more than once after a re-answer. LinkedHashMap.put keeps the first insertion position and replaces the
        // value, so the latest record wins and the turn keeps its place in the order.
        for (payload in records) {
            val decoded =
                TaiTurnCodec.decode(payload.toString(Charsets.UTF_8))
                    ?: return setAside(c, TaiTranscriptRefusal.format())
            decoded.forEach { merged[it.id] = it }
        }
        c.turns = merged.values.toMutableList()
        // This counts records, not turns, so duplicates left by re-answers make the next append
        // compact sooner.
        c.records = records.size.toLong()
        if (c.log.lastReadDroppedTail) {
            val compacted = compact(c)
            // The turns stay loaded even when compaction is refused, and that refusal is what the
            // read reports.
            if (compacted != null) return compacted
        }
        return null
    }

    /**
     * Set [c]'s unreadable file aside as `<name>.torn-<epoch-seconds>` and continue with an empty conversation, returning [refusal].
     *
     * If the rename is refused the conversation stays untrusted and an io refusal is returned.
     */
    private fun setAside(
        c: Conversation,
        refusal: TaiTranscriptRefusal,
    ): TaiTranscriptRefusal? {
        val torn = File(dir, "${c.file.name}.torn-${nowEpochSeconds()}")
        // If no file exists, nothing needs renaming and the conversation simply starts empty.
        if (c.file.exists()) {
            if (!c.file.renameTo(torn)) {
                c.turns = null
                return TaiTranscriptRefusal.io(java.io.IOException("the unreadable transcript could not be set aside"))
            }
        }
        // A new log instance at the same path keeps no state from the file that was set aside.
        c.log = SealedLogStore(c.file, role(c.id), keys)
        c.turns = mutableListOf()
        c.records = 0L
        return refusal
    }

    /** Rewrite [c]'s log as one record per still-live turn. */
    private fun compact(c: Conversation): TaiTranscriptRefusal? {
        val turns = c.turns ?: return null
        return try {
            c.log.replaceAll(turns.map { TaiTurnCodec.encode(listOf(it)).toByteArray(Charsets.UTF_8) })
            c.records = turns.size.toLong()
            null
        } catch (refusal: SealRefusal) {
            TaiTranscriptRefusal.of(refusal)
        }
    }

    private class IndexRead(
        val ids: List<String>,
        val refusal: TaiTranscriptRefusal?,
    )

    companion object {
        const val POINTER_ROLE = "tai-transcript-active"
        const val INDEX_ROLE = "tai-transcript-index"

        /** Oldest ids drop first once the cap is reached. */
        const val INDEX_CAP = 512

        /** How many records the log may grow past the live turns before an append compacts it. */
        const val REBIND_SLACK = 16

        /** The first 8 bytes of the SHA-256 of [conversationId] as hex, so file names and key roles never contain the id itself. */
        fun token(conversationId: String): String {
            val d = MessageDigest.getInstance("SHA-256").digest(conversationId.toByteArray(Charsets.UTF_8))
            // Each byte formats as two hex digits, with negative bytes shown unsigned, so the
            // token is always 16 characters.
            return d.take(8).joinToString("") { "%02x".format(it) }
        }

        fun fileName(conversationId: String): String = "transcript-${token(conversationId)}.sealed"

        /** The per-conversation key role, derived from [token] rather than the raw id. */
        fun role(conversationId: String): String = "tai-transcript|${token(conversationId)}"
    }
}
