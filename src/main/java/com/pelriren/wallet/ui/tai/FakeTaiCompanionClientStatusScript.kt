package com.pelriren.wallet.ui.tai

// Default status of the fake: the link comes back refreshed, unchanged.
internal val defaultStatusScript: suspend (TaiCompanionLink) -> TaiStatusOutcome.Refreshed = { link ->
    TaiStatusOutcome.Refreshed(link)
}
