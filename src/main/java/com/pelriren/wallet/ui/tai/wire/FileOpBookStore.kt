package com.pelriren.wallet.ui.tai.wire

import java.io.File

/**
 * Production [OpBookStore]: the operation book as a [SealedLogStore]
 * under its own `op-book` role, one UTF-8 record per line.
 */
class FileOpBookStore(private val log: SealedLogStore) : OpBookStore {
    constructor(file: File, keys: SealKeyProvider) : this(SealedLogStore(file, ROLE, keys))

    /**
     * Records are decoded as UTF-8, matching the encoding used by append and replaceAll.
     */
    override fun readLines(): List<String> = log.readAll().map { String(it, Charsets.UTF_8) }

    override fun append(line: String) = log.append(line.toByteArray(Charsets.UTF_8))

    override fun replaceAll(lines: List<String>) = log.replaceAll(lines.map { it.toByteArray(Charsets.UTF_8) })

    override fun burn(): Boolean = log.burn()

    /** See [SealedLogStore.lastReadDroppedTail]. */
    val lastReadDroppedTail: Boolean
        get() = log.lastReadDroppedTail

    companion object {
        /**
         * This role is distinct from "op-seq" and "session", so the operation book is sealed under
         * a role of its own.
         */
        const val ROLE = "op-book"
    }
}
