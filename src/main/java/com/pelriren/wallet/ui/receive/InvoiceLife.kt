package com.pelriren.wallet.ui.receive

/**
 * The request clock's reading: expired, or alive with the time left as [Alive.text].
 */
sealed interface InvoiceLife {
    data object Expired : InvoiceLife

    data class Alive(val text: String) : InvoiceLife
}
