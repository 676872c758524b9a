package com.pelriren.wallet.ui.tai.worker

/** The highest worker totals the envelope has sealed, per axis; null where none was sealed. */
data class EnvelopeSealedMarks(val usdTotal: Double?, val hireMsatTotal: Long?)
