/*
 * Adapts a per-item key function into one that takes a row index, looking the item up in the held
 * list first.
 */
package com.pelriren.wallet.ui.home

// Maps a row index to the key of the item at that index.
internal class HomeItemKey(
    private val key: (Any) -> Object,
    private val items: List<Any>,
) : kotlin.jvm.functions.Function1<Int, Object> {
    override fun invoke(p1: Int): Object {
        // The index must lie within items; the list lookup throws otherwise.
        return key(items[p1])
    }
}
