package com.pelriren.wallet.ui.send

import com.pelriren.wallet.engine.WalletEngine

/** Executes [plan]'s one gated BOLT12 turn at [sats] with [note]. */
suspend fun sendOfferKey(engine: WalletEngine, plan: SendPlan.Offer, sats: Long, note: String): String =
    engine.sendBolt12(plan.offer, sats, note.ifEmpty { null })
