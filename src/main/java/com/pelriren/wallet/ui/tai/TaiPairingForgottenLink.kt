package com.pelriren.wallet.ui.tai

/**
 * The unpair-unreachable scenario: the phone forgets the pairing locally, and
 * the notice reports the companion half it could not clear.
 */
val taiPairingForgottenLink: suspend (TaiCompanionLink) -> TaiConfirmOutcome = { _ ->
    TaiConfirmOutcome.Refused(
        why = "couldn't reach the companion to clear its half of the pairing — this phone still forgets it. " +
            "If a later re-pair says 'already paired', run `pelriren-companion unpair` on the Mac.",
        kind = TaiConfirmOutcome.Kind.UNREACHABLE,
    )
}
