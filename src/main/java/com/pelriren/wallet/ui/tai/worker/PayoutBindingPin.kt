package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.parseObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Remembers which companion a paid-mode acceptance arrived through and the node it asked to
 * be paid at, kept in a [WorkerSidecar] as a small JSON record. Every access is synchronized.
 */
class PayoutBindingPin(private val sidecar: WorkerSidecar) {

    /** Drops the cached record so the next read goes back to the sidecar. */
    @Synchronized
    fun dropCacheForTesting() {
        cache = null
        parseRefusal = null
    }

    // The record as last read or written; kept until the next write or cache drop.
    private var cache: Blob? = null
    // Set when the sidecar holds text that cannot be read as a pin. Such a pin counts as
    // pinned, never as absent. Cleared by a successful write.
    private var parseRefusal: String? = null

    private fun loadLocked(): Blob {
        // A cached record is returned without touching the sidecar. sidecar.refusal and
        // parseRefusal keep the values from the read that filled the cache.
        cache?.let { return it }
        val text = sidecar.load()
        val parsed = text?.let { parseObject(it) }
        // A record with any other schema_version is treated like unreadable text.
        val ok = parsed != null && WireNumbers.whole(parsed["schema_version"]) == SCHEMA_VERSION
        // Refuse only when text is present but unreadable; no text at all stays writable.
        parseRefusal = if (text != null && !ok) PIN_UNREADABLE_SENTENCE else null
        val blob = if (ok) {
            // parsed is non-null here because ok requires it.
            Blob(
                companionId = WireNumbers.string(parsed!!["companion_id"]),
                boundNodeId = WireNumbers.string(parsed["bound_node_id"])
            )
        } else {
            // No pin yet, or an unreadable one: no companion, no node.
            Blob(companionId = null, boundNodeId = null)
        }
        // The empty record is cached too. An unreadable pin stays refused until a write, removeAll
        // or cache drop.
        cache = blob
        return blob
    }

    private fun saveLocked(blob: Blob) {
        // If save throws, cache and parseRefusal keep their earlier values.
        sidecar.save(
            buildJsonObject {
                put("schema_version", SCHEMA_VERSION)
                // Null fields are left out of the JSON rather than written as null.
                blob.companionId?.let { put("companion_id", it) }
                blob.boundNodeId?.let { put("bound_node_id", it) }
            }.toString()
        )
        cache = blob
        // The store now holds what this object wrote, so it is readable again.
        parseRefusal = null
    }

    /**
     * Records the companion this acceptance arrived through and the node it asked to be paid
     * at. Ignored for an empty companion id or a value that doesn't look like a node id; the
     * node id is stored trimmed and lowercased, and an identical record is not rewritten.
     */
    @Synchronized
    fun record(companionId: String, boundNodeId: String) {
        if (companionId.isEmpty() || !WorkerWire.looksLikeNodeId(boundNodeId)) return
        // Normalising before the comparison means a differently cased or padded copy of the same
        // node causes no rewrite.
        val node = boundNodeId.trim().lowercase()
        val blob = loadLocked()
        if (blob.companionId == companionId && blob.boundNodeId == node) return
        // This also overwrites an unreadable record and clears its refusal.
        saveLocked(Blob(companionId = companionId, boundNodeId = node))
    }

    /** True iff a binding is pinned for this companion. A storage refusal or a present but
     *  unreadable pin also counts as pinned, so unknown is never read as "unpinned". */
    @Synchronized
    fun isPinned(companionId: String): Boolean {
        // Load first: a read is what sets the sidecar refusal checked on the next line.
        val blob = loadLocked()
        if (sidecar.refusal != null || parseRefusal != null) return true
        return blob.companionId == companionId && blob.boundNodeId != null
    }

    /** The sidecar's storage refusal, else the unreadable-contents sentence, else null. */
    @Synchronized
    fun loadRefusal(): String? {
        loadLocked()
        return sidecar.refusal ?: parseRefusal
    }

    /** Drops the pin and burns the sidecar; true when the sidecar no longer stands. */
    @Synchronized
    fun removeAll(): Boolean {
        // With an empty record cached, later reads see no pin without going back to the burned
        // sidecar.
        cache = Blob(companionId = null, boundNodeId = null)
        parseRefusal = null
        sidecar.burn()
        return !sidecar.stands()
    }

    private data class Blob(
        val companionId: String?,
        val boundNodeId: String?
    )

    companion object {
        /** The schema stamp every written record carries; [loadLocked] reads only this one. */
        const val SCHEMA_VERSION = 1L

        /** Returned by [PayoutBindingPin.loadRefusal] while the sidecar holds a record that
         *  cannot be read. */
        const val PIN_UNREADABLE_SENTENCE = "this phone's record of which wallet tai pays is present but could not be read, " +
            "so no payout invoice was minted — nothing was changed"
    }
}
