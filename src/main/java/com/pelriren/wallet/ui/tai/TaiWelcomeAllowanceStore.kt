/*
 * Persistence boundary for the allowance; callers write null to drop the saved state.
 */
package com.pelriren.wallet.ui.tai

interface TaiWelcomeAllowanceStore {
    suspend fun read(): TaiWelcomeAllowanceState?

    suspend fun write(state: TaiWelcomeAllowanceState?)
}
