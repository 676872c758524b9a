package com.pelriren.wallet.ui.tai

/**
 * The transform for combining an in-flight `pending` flow and a "pending was torn"
 * flag into an emitted `(DigDeeperPending?, DigDeeperTorn)` pair. Unconditional: every
 * emission passes through unchanged.
 */
internal class DigDeeperPairing : suspend (DigDeeperPending?, DigDeeperTorn) -> Pair<DigDeeperPending?, DigDeeperTorn> {
    /**
     * @return [pending] paired with [torn] as an emitted
     *   `(DigDeeperPending?, DigDeeperTorn)`.
     */
    override suspend fun invoke(pending: DigDeeperPending?, torn: DigDeeperTorn) = pending to torn
}
