/*
 * Maps a list index to its item's content type, failing at the list lookup for indexes outside
 * items.
 */
package com.pelriren.wallet.ui.tai

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
