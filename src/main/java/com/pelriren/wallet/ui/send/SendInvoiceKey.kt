package com.pelriren.wallet.ui.send

import com.pelriren.wallet.engine.WalletEngine

/** Executes [plan]'s BOLT11 payment through [engine]. */
suspend fun sendInvoiceKey(engine: WalletEngine, plan: SendPlan.Invoice): String =
    engine.sendBolt11(plan.invoice)
