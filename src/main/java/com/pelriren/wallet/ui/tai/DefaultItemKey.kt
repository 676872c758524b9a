/*
 * Key function that ignores its item and always returns null.
 */
package com.pelriren.wallet.ui.tai

object DefaultItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
