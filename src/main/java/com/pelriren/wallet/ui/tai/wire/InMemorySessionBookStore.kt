/*
 * Keeps every persisted record in write order but loads only the newest; burn empties the whole
 * history and is counted whether or not anything was held.
 */
package com.pelriren.wallet.ui.tai.wire

import java.io.IOException

/** In-memory [SessionBookStore]; `fail` simulates a refused write; `records` exposes the write history. */
class InMemorySessionBookStore : SessionBookStore {
    val records = mutableListOf<SessionRecord>()
    var fail = false
    var burns = 0

    override fun persist(record: SessionRecord) {
        if (fail) throw IOException("store refused (test)")
        records.add(record)
    }

    override fun load(): SessionRecord? = records.lastOrNull()

    /**
     * Returns true only when at least one record existed before clearing.
     */
    override fun burn(): Boolean {
        burns++
        val had = records.isNotEmpty()
        records.clear()
        return had
    }
}
