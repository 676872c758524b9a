package com.pelriren.wallet.ui.tai.wire

import java.io.IOException

/** The durable home of the op-book. */
interface OpBookStore {
    /** The whole journal, oldest first. */
    @Throws(
        SealRefusal.Io::class,
        SealRefusal.Keystore::class,
        SealRefusal.Torn::class,
        SealRefusal.Unsealed::class,
        SealRefusal.WrongRole::class,
    )
    /**
     * These exceptions propagate out of OpBook.open unchanged. An empty list opens a book with
     * executedHw 0.
     */
    fun readLines(): List<String>

    /** Append of one line. */
    @Throws(IOException::class)
    fun append(line: String)

    /** Full rewrite — compaction. */
    @Throws(SealRefusal.Io::class, SealRefusal.Keystore::class, IOException::class)
    fun replaceAll(lines: List<String>)

    /** Burns the store; returns whether it did. */
    fun burn(): Boolean
}
