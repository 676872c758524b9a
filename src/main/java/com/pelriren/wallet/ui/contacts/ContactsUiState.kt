package com.pelriren.wallet.ui.contacts

/** Everything the Contacts screen shows, in one immutable value. */
data class ContactsUiState(
    val rows: List<ContactRow>,
    val refusalSentence: String?, // non-null: the sidecar refused
    val btcUnit: Boolean,
    val nowEpochSeconds: Long,
)
