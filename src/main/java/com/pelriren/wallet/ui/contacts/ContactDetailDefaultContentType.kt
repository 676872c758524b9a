package com.pelriren.wallet.ui.contacts

// Default content type for list items: none.
object ContactDetailDefaultContentType : Function1<Any?, Nothing?> {
    /**
     * Null for every item puts all items in one reuse-compatible type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
