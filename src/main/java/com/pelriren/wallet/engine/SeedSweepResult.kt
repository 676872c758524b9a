/*
 * Records a finished sweep's transaction id, fee and sats sent.
 */
package com.pelriren.wallet.engine

data class SeedSweepResult(val txid: String, val feeSats: Long, val sentSats: Long)
