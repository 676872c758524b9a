package com.pelriren.wallet.persist

import com.pelriren.wallet.ui.backup.BackupVowStore
import java.io.IOException

/**
 * A [BackupVowStore] whose writes can be awaited: its synchronous `vowed` is read as before; the
 * one addition is [commit], a fallible suspend that awaits the actual storage write.
 */
interface DurableVow : BackupVowStore {
    /**
     * Awaits the durable write of every earlier `vowed` set. Throws when a write, or the whole
     * persistence channel, has failed.
     */
    @Throws(IOException::class)
    suspend fun commit()
}
