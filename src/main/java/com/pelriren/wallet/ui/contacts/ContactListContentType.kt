/*
 * Lets a lazy list ask for a contact row's content type by index, by applying contentType.
 */
package com.pelriren.wallet.ui.contacts

class ContactListContentType(
    private val contentType: Function1<ContactRow, Any?>,
    private val items: List<ContactRow>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
