/*
 * Lets a lazy list ask for a payment's content type by index, by applying contentType to that
 * payment.
 */
package com.pelriren.wallet.ui.contacts

import com.pelriren.wallet.engine.Payment

class ContactDetailContentType(
    private val contentType: Function1<Payment, Any?>,
    private val items: List<Payment>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
