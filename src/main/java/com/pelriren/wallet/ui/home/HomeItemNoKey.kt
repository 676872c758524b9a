/*
 * One shared function object that ignores its argument and always returns null.
 */
package com.pelriren.wallet.ui.home

// Default per-item lambda for the Home payment rows: yields null for every item.
internal object HomeItemNoKey : kotlin.jvm.functions.Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
