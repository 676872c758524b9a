package com.pelriren.wallet.engine

/** A receive invoice and its JIT fee in msat, if any. */
public data class ReceiveQuote(val invoice: String, val jitFeeMsat: Long?)
