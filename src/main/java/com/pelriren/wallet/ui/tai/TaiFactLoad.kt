/*
 * Outcome of loading facts: either the facts or the reason they could not be read.
 */
package com.pelriren.wallet.ui.tai

public sealed interface TaiFactLoad {

    public data class Loaded(public val facts: List<TaiFact>) : TaiFactLoad

    public data class Refused(public val refusal: TaiFactRefusal) : TaiFactLoad
}
