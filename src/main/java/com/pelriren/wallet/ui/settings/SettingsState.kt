package com.pelriren.wallet.ui.settings

/** The settings this screen shows and edits — the whole state a read produced. */
data class SettingsState(
    val loaded: Boolean = false,
    val btcUnit: Boolean = false,
    val fiatCurrency: String = "",
    val groupedAddresses: Boolean = false,
    val requireAuthToSend: Boolean = false,
    val appLockEnabled: Boolean = false,
    val maxJitFeeSats: Long = 0L,
    /**
     * The spending-cap screen's note under the field; [feeCapNoteIsWarning] marks whether
     * it reads as a caution.
     */
    val feeCapNote: String? = null,
    val feeCapNoteIsWarning: Boolean = false,
    val error: String? = null,
)
