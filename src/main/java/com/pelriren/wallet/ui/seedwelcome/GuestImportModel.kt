package com.pelriren.wallet.ui.seedwelcome

import com.pelriren.wallet.ui.onboarding.normalizeSeedPaste
import com.pelriren.wallet.ui.onboarding.seedCountValid

// A paste with a valid word count is normalised; anything else is only trimmed.
fun seedScanInput(raw: String): String =
    if (seedCountValid(raw)) normalizeSeedPaste(raw) else raw.trim()
