package com.pelriren.wallet.ui.tai

/** Every way the confirmation flow ends, as data. */
sealed interface TaiVerdictOutcome {
    /** The companion is paired. */
    data class Paired(val link: TaiCompanionLink) : TaiVerdictOutcome

    /** No answer yet. */
    data object WaitingCompanion : TaiVerdictOutcome

    /** Refused; [why] and [kind] say why. */
    data class Refused(val why: String, val kind: TaiConfirmOutcome.Kind) : TaiVerdictOutcome

    /** The flow was cancelled. */
    data object Cancelled : TaiVerdictOutcome
}
