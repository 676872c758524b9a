package com.pelriren.wallet.ui.tai.wire

import java.io.File
import java.io.IOException

/**
 * Production [OpSeqStore]: the counter as a [SealedFileStore] under its
 * own `op-seq` role. An authenticated blob this build cannot parse
 * surfaces as the typed torn refusal.
 */
class FileOpSeqStore(private val sealed: SealedFileStore) : OpSeqStore {
    constructor(file: File, keys: SealKeyProvider) : this(SealedFileStore(file, ROLE, keys))

    override fun load(): OpSeqBlob? {
        // A missing blob means no counter yet and returns null. An authenticated but unparseable
        // blob throws instead, so it is never taken for a fresh counter.
        val bytes = sealed.read() ?: return null
        return OpSeqBlob.parse(String(bytes, Charsets.UTF_8))
            ?: throw SealRefusal.Torn(
                ROLE,
                IOException("an authenticated counter blob this build cannot parse"),
            )
    }

    override fun save(blob: OpSeqBlob) = sealed.write(blob.encoded().toByteArray(Charsets.UTF_8))

    override fun burn(): Boolean = sealed.burn()

    companion object {
        // This role is distinct from "op-book" and "session", so the counter is sealed under a
        // role of its own.
        const val ROLE = "op-seq"
    }
}
