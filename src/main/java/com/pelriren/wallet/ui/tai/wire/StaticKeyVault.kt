/*
 * Suspending static-key custody operations, each returning a CustodyOutcome.
 */
package com.pelriren.wallet.ui.tai.wire

/** Custody of the long-lived static key. */
interface StaticKeyVault {
    suspend fun facts(): CustodyOutcome<StaticKeyFacts>

    suspend fun forget(): CustodyOutcome<Unit>

    suspend fun rotate(): CustodyOutcome<StaticKeyFacts>

    suspend fun staticSecret(): CustodyOutcome<ByteArray>
}
