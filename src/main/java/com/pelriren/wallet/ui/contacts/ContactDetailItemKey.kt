/*
 * Lets a lazy list ask for a payment's key by index, by applying key to that payment.
 */
package com.pelriren.wallet.ui.contacts

import com.pelriren.wallet.engine.Payment

class ContactDetailItemKey(
    private val key: Function1<Payment, Any>,
    private val items: List<Payment>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
