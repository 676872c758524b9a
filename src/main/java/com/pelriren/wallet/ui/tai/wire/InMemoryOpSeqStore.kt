/*
 * Keeps at most one blob in a plain field and counts successful saves and every burn, so callers
 * can check how often each was invoked.
 */
package com.pelriren.wallet.ui.tai.wire

import java.io.IOException

/** In-memory [OpSeqStore]; `fail` simulates a refused write. */
class InMemoryOpSeqStore : OpSeqStore {
    var blob: OpSeqBlob? = null
    var fail = false
    var saves = 0
        private set
    var burns = 0
        private set

    override fun load(): OpSeqBlob? = blob

    override fun save(blob: OpSeqBlob) {
        // A refused save throws before blob or saves change, leaving the earlier blob in place.
        if (fail) throw IOException("save refused (test)")
        this.blob = blob
        saves++
    }

    override fun burn(): Boolean {
        burns++
        val had = blob != null
        blob = null
        return had
    }
}
