package com.pelriren.wallet.ui.send

import com.pelriren.wallet.engine.WalletEngine

/** Executes [plan]'s one gated on-chain turn at [sats] and [rate]. */
suspend fun sendOnchainTxid(engine: WalletEngine, plan: SendPlan.Onchain, sats: Long, rate: Long): String =
    engine.sendOnchain(plan.address, sats, rate)
