/*
 * Declares where facts are kept, with loading, saving and erasing as suspend calls.
 */
package com.pelriren.wallet.ui.tai

public interface TaiFactStore {

    public suspend fun load(): TaiFactLoad

    public suspend fun save(facts: List<TaiFact>): TaiFactRefusal?

    public suspend fun burnAll(): Boolean
}
