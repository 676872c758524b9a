package com.pelriren.wallet.ui.tai

/**
 * The outcome of a pairing attempt.
 *
 * - [Paired] — pairing succeeded; carries the live [TaiCompanionLink].
 * - [Refused] — pairing was refused; carries the reason.
 */
sealed interface TaiPairOutcome {
    data class Paired(
        val link: TaiCompanionLink,
    ) : TaiPairOutcome

    /**
     * why may be shown to the user, so it must never carry the PAIR_SECRET.
     */
    data class Refused(
        val why: String,
    ) : TaiPairOutcome
}
