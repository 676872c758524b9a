package com.pelriren.wallet.ui.tai

/** What a Confirm learned: confirmed, or refused with a reason and kind. */
sealed interface TaiConfirmOutcome {
    data object Confirmed : TaiConfirmOutcome

    /** A refusal; [why] carries the reason. */
    data class Refused(val why: String, val kind: Kind) : TaiConfirmOutcome

    /**
     * Refusal kinds only; Confirmed carries neither a reason nor a kind.
     */
    enum class Kind {
        DAEMON_SAID_NO,
        PHONE_BUG,
        NO_SUCH_DOOR,
        UNREACHABLE,
        OUTSIDE_CONTRACT,
        SILENT,
    }
}
