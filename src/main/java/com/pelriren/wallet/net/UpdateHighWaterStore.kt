/*
 * Suspending storage for the UpdateHighWater mark that refuses older manifests; read may return
 * null.
 */
package com.pelriren.wallet.net

interface UpdateHighWaterStore {
    suspend fun read(): UpdateHighWater?
    suspend fun write(mark: UpdateHighWater)
}
