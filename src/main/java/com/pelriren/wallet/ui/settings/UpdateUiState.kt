package com.pelriren.wallet.ui.settings

import com.pelriren.wallet.net.UpdateVerdict

/** Screen-side state: the last update-check result, and whether a check is in flight.
 *  `verdict` is seeded [UpdateVerdict.NotChecked]. */
data class UpdateUiState(
    val verdict: UpdateVerdict = UpdateVerdict.NotChecked,
    val checking: Boolean = false,
    /** A message to show when something could not be opened; null when there is none. */
    val openFailure: String? = null,
)
