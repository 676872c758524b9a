package com.pelriren.wallet.ui.home

/** Per-row presentation of an activity entry; all strings are ready to show. */
data class ActivityRowDisplay(
    val title: String,
    val subtitle: String,
    val amount: String?,
    val amountTone: AmountTone,
    val dimmed: Boolean,
    /** Direction mark flag: true for incoming. */
    val inbound: Boolean,
    /** Small trailing fiat whisper, or null. */
    val fiat: String? = null,
)
