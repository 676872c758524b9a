/*
 * Lets a lazy list ask for a contact row's key by index, by applying key.
 */
package com.pelriren.wallet.ui.contacts

class ContactListItemKey(
    private val key: Function1<ContactRow, Any>,
    private val items: List<ContactRow>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
