package com.pelriren.wallet.ui.tai.wire

import java.io.File
import java.io.IOException

/**
 * Production [SessionBookStore]: the session record as a
 * [SealedFileStore].
 *
 * The sealed role is bound to the owner set through [owner]: a null or
 * empty owner uses the default `session` role, any other owner an
 * owner-scoped sibling role. An authenticated record this build cannot
 * parse surfaces as the typed torn refusal.
 */
class FileSessionStore(
    private val file: File,
    private val keys: SealKeyProvider,
) : SessionBookStore {
    private var bondKey: String? = null

    /**
     * The store is built on each call, so the role follows the latest owner() value. Every owner
     * shares the same file.
     */
    private fun sealed(): SealedFileStore = SealedFileStore(file, roleFor(bondKey), keys)

    override fun owner(bondKey: String?) {
        // Later load, persist, exists and burn calls use this owner's role until owner() is called
        // again.
        this.bondKey = bondKey
    }

    override fun load(): SessionRecord? {
        // The role is captured for this read, so a torn refusal names the role that was actually
        // used.
        val role = roleFor(bondKey)
        val bytes = sealed().read() ?: return null
        return SessionRecord.parse(String(bytes, Charsets.UTF_8))
            ?: throw SealRefusal.Torn(
                role,
                IOException("an authenticated session record this build cannot parse"),
            )
    }

    override fun persist(record: SessionRecord) = sealed().write(record.encoded().toByteArray(Charsets.UTF_8))

    /** Whether a sealed record exists under the current owner's role. */
    fun exists(): Boolean = sealed().exists()

    /** Destroy the record under the current owner's role. */
    override fun burn(): Boolean = sealed().burn()

    companion object {
        const val ROLE = "session"

        /** The sealed role for an owner: the default for null/empty, else an owner-scoped sibling role. */
        fun roleFor(bondKey: String?): String = if (bondKey.isNullOrEmpty()) ROLE else "$ROLE|$bondKey"
    }
}
