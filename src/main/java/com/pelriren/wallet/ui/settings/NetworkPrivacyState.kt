package com.pelriren.wallet.ui.settings

/** State of the network privacy section. */
data class NetworkPrivacyState(
    val loaded: Boolean = false,
    val torEnabled: Boolean = false,
    /** Error line to show under the section, if any. */
    val error: String? = null,
)
