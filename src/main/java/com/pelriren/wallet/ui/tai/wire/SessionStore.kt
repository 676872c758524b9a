package com.pelriren.wallet.ui.tai.wire

import java.io.IOException

/** Persistence of session records. */
interface SessionStore {
    /** Write-or-overwrite the record. Failure throws. */
    @Throws(IOException::class)
    fun persist(record: SessionRecord)
}
