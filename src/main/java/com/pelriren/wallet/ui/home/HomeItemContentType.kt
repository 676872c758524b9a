/*
 * Adapts a per-item content-type function into an index-based lookup over the held list.
 */
package com.pelriren.wallet.ui.home

internal class HomeItemContentType(
    private val contentType: (Any) -> Object,
    private val items: List<Any>,
) : kotlin.jvm.functions.Function1<Int, Object> {
    override fun invoke(p1: Int): Object {
        return contentType(items[p1])
    }
}
