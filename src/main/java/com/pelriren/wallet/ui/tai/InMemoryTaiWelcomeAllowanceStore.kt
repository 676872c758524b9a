package com.pelriren.wallet.ui.tai

/** An in-memory [TaiWelcomeAllowanceStore] for the JVM — one slot, nothing survives the process. Counts
 *  writes so a test asserts a non-mint or a reset wrote nothing, and that a mint wrote ONCE. */
internal class InMemoryTaiWelcomeAllowanceStore(
    initial: TaiWelcomeAllowanceState? = null,
) : TaiWelcomeAllowanceStore {

    private var value: TaiWelcomeAllowanceState? = initial

    /** Counts [write] calls. */
    var writes = 0
        private set

    override suspend fun read(): TaiWelcomeAllowanceState? = value

    /**
     * Counts calls, not changes. A null write clears the slot and still counts.
     */
    override suspend fun write(state: TaiWelcomeAllowanceState?) {
        writes++
        value = state
    }
}
