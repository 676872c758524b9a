package com.pelriren.wallet.ui.tai.worker

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// Read-through store for the worker-identity sidecar (see WorkerIdentityBlob).
// Every mutation goes through this class and bumps `blob` so observers see
// changes instead of re-reading storage. removeAll() burns the sidecar.
class WorkerIdentityStore(
    private val sidecar: WorkerSidecar,
    private val now: () -> Long = { System.currentTimeMillis() / 1000 },
) {
    private val _blob = MutableStateFlow<WorkerIdentityBlob?>(null)
    val blob: StateFlow<WorkerIdentityBlob?> = _blob.asStateFlow()

    private var cache: WorkerIdentityBlob? = null

    // Set when the sidecar holds text that will not parse; cleared by the
    // next save or by removeAll().
    private var parseRefusal: String? = null

    // The sidecar's own refusal, else the parse refusal.
    val loadRefusal: String? get() = synchronized(this) {
        loadLocked()
        sidecar.refusal ?: parseRefusal
    }

    fun current(): WorkerIdentityBlob = synchronized(this) { loadLocked() }
    fun deliveredPubkey(): String? = current().deliveredPubkey
    fun refusalSentence(): String? = current().refusalSentence

    fun recordDelivered(pubkey: String) {
        if (!WorkerIdentityWire.isKeyHex(pubkey)) return
        synchronized(this) {
            saveLocked(
                loadLocked().copy(
                    deliveredPubkey = pubkey,
                    // A successful delivery clears any prior refusal.
                    refusalSentence = null,
                    updatedTs = maxOf(0, now()),
                ),
            )
        }
    }

    fun recordRefusal(sentence: String) {
        if (sentence.isEmpty()) return
        synchronized(this) {
            saveLocked(
                loadLocked().copy(
                    refusalSentence = sentence,
                    updatedTs = maxOf(0, now()),
                ),
            )
        }
    }

    // The destruction path: the phone keeps nothing.
    // True when the sidecar no longer stands — callers compare rather
    // than assume.
    fun removeAll(): Boolean = synchronized(this) {
        cache = WorkerIdentityBlob.EMPTY
        parseRefusal = null
        sidecar.burn()
        _blob.value = WorkerIdentityBlob.EMPTY
        !sidecar.stands()
    }

    // ── internals ───────────────────────────────────────

    private fun loadLocked(): WorkerIdentityBlob {
        cache?.let { return it }
        val raw = sidecar.load()
        // A blob that EXISTS but will not parse: remember it, raise it, and
        // fail closed to the empty memo (which a later write overwrites whole).
        val parsed = raw?.let(WorkerIdentityBlob::parse)
        parseRefusal = if (raw != null && parsed == null) {
            IDENTITY_UNREADABLE_SENTENCE
        } else {
            null
        }
        val loaded = parsed ?: WorkerIdentityBlob.EMPTY
        cache = loaded
        _blob.value = loaded
        return loaded
    }

    private fun saveLocked(blob: WorkerIdentityBlob) {
        // Saving replaces the memo whole and clears the parse refusal.
        sidecar.save(blob.encoded())
        cache = blob
        parseRefusal = null
        _blob.value = blob
    }

    @androidx.annotation.VisibleForTesting
    @Synchronized
    fun dropCacheForTesting() { cache = null; parseRefusal = null }

    companion object {
        const val SCHEMA_VERSION = 1L

        // The line when the memo file exists but will not parse.
        const val IDENTITY_UNREADABLE_SENTENCE =
            "tai's worker identity: this phone's note of it couldn't be read — " +
                "the identity itself comes from your wallet and isn't lost; " +
                "this line rights itself the next time your Mac answers"
    }
}
