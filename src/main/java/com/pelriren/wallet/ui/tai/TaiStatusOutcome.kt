package com.pelriren.wallet.ui.tai

/**
 * What re-reading an already-trusted companion's `/status` hands back.
 */
sealed interface TaiStatusOutcome {
    /** The companion's current link. */
    data class Refreshed(val link: TaiCompanionLink) : TaiStatusOutcome
    /** The companion could not be refreshed, with the reason why. */
    data class Unavailable(val reason: String) : TaiStatusOutcome
}
