package com.pelriren.wallet.ui.send

import com.pelriren.wallet.engine.DecodedInvoice

/** Publishes the decoded [invoice] on [model]. */
suspend fun publishDecoded(model: ConfirmModel, invoice: DecodedInvoice) {
    // Overwrites any invoice published earlier, so the latest decode always wins.
    model._decoded.value = invoice
}
