package com.pelriren.wallet.ui.tai.wire

import java.io.IOException

interface OpSeqStore {
    @Throws(
        SealRefusal.Io::class,
        SealRefusal.Keystore::class,
        SealRefusal.Torn::class,
        SealRefusal.Unsealed::class,
        SealRefusal.WrongRole::class,
    )
    /**
     * null means nothing is stored; OpSeqCounter then starts from OpSeqBlob.EMPTY.
     */
    fun load(): OpSeqBlob?

    @Throws(IOException::class)
    fun save(blob: OpSeqBlob)

    /**
     * Deletes the counter's persisted blob so a future [load] starts from
     * `OpSeqBlob.EMPTY`.
     */
    fun burn(): Boolean
}
