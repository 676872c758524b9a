package com.pelriren.wallet

import java.util.concurrent.CancellationException

/**
 * Outgoing-counterparty memory is quiet bookkeeping: recording who received a send must
 * never throw over it, and cancellation is honoured not swallowed. Best-effort by design,
 * so a failed record is swallowed.
 */
suspend fun AppModel.rememberCounterpartyQuietly(key: String, destination: String) {
    try {
        sidecar.rememberCounterparty(key, destination)
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so rethrowing it first keeps the catch below from
        // swallowing coroutine cancellation.
        throw e
    } catch (_: Exception) {
        // Cosmetic.
    }}
