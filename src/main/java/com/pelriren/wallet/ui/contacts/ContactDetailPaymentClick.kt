/*
 * A fixed click handler that calls onOpenPayment with the one payment it was built with.
 */
package com.pelriren.wallet.ui.contacts

import com.pelriren.wallet.engine.Payment

internal class ContactDetailPaymentClick(
    private val onOpenPayment: Function1<Payment, Unit>,
    private val payment: Payment,
) : Function0<Unit> {
    override fun invoke() {
        onOpenPayment(payment)
    }
}
