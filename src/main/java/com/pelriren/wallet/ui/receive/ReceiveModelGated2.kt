package com.pelriren.wallet.ui.receive

import com.pelriren.wallet.engine.WalletEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** gated: runs [block] against the live engine. */
internal suspend fun <T> ReceiveModel.gated(
    block: suspend (WalletEngine) -> T,
): T? {
    // With no engine, every caller gets null and the block never runs.
    val engine = engine ?: return null
    // The block runs on the IO dispatcher, off the caller's thread.
    return withContext(Dispatchers.IO) { block(engine) }
}
