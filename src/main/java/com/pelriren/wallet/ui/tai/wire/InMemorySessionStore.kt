/*
 * Appends each persisted record to records, which reservedTape and last read back; a refused write
 * throws before appending, so records holds only accepted writes.
 */
package com.pelriren.wallet.ui.tai.wire

import java.io.IOException

/** In-memory [SessionStore]; `fail` simulates a refused write. */
class InMemorySessionStore : SessionStore {
    val records = mutableListOf<SessionRecord>()
    var fail = false

    override fun persist(record: SessionRecord) {
        if (fail) throw IOException("store refused (test)")
        records.add(record)
    }

    /** The reserved counter of each persisted record, in write order. */
    val reservedTape: List<Long> get() = records.map { it.reserved }

    /**
     * Throws NoSuchElementException when nothing has been persisted.
     */
    fun last(): SessionRecord = records.last()
}
