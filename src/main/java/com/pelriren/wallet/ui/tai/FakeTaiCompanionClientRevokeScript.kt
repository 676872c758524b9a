package com.pelriren.wallet.ui.tai

// Default revoke of the fake: always confirmed.
internal val defaultRevokeScript: suspend (TaiCompanionLink) -> TaiConfirmOutcome.Confirmed = {
    TaiConfirmOutcome.Confirmed
}
