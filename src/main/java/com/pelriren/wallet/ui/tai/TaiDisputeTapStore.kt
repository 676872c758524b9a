package com.pelriren.wallet.ui.tai

// Keeps at most the last n entries, in iteration order.
internal fun Set<String>.boundedTail(n: Int) =
    if (size <= n) this else toList().takeLast(n).toSet()
