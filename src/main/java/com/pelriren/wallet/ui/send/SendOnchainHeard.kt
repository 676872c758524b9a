package com.pelriren.wallet.ui.send

import com.pelriren.wallet.engine.WalletEngine

/** Asks [engine] to confirm the broadcast of [txid]. */
suspend fun sendOnchainHeard(engine: WalletEngine, txid: String): Boolean =
    engine.confirmBroadcast(txid)
