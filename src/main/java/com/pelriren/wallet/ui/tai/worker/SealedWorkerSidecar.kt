package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.wire.SealRefusal
import com.pelriren.wallet.ui.tai.wire.SealedFileStore

/**
 * Production sidecar: keeps the worker sidecar text in a [SealedFileStore] as UTF-8 and
 * remembers the refusal sentence of the last failed read.
 */
class SealedWorkerSidecar(
    private val store: SealedFileStore,
) : WorkerSidecar {

    /**
     * Null after any read, write or burn that returns. Set only by a read that throws SealRefusal.
     */
    override var refusal: String? = null
        private set

    override fun load(): String? = try {
        // A missing file reads as null with the refusal cleared, so absent and refused stay
        // distinct.
        val text = store.read()?.toString(Charsets.UTF_8)
        refusal = null
        text
    } catch (record: SealRefusal) {
        refusal = record.sentence
        null
    }

    // Writes the whole text; a successful write clears any earlier refusal.
    override fun save(text: String) {
        store.write(text.toByteArray(Charsets.UTF_8))
        // Cleared only after write returns. A throwing write leaves the earlier refusal in place.
        refusal = null
    }

    override fun burn() {
        store.burn()
        refusal = null
    }

    override fun stands(): Boolean = store.exists()
}
