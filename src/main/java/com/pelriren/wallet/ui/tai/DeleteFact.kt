/*
 * Deletes a fact from the memory model, identified only by its id.
 */
package com.pelriren.wallet.ui.tai

internal suspend fun deleteFact(model: TaiMemoryModel, fact: TaiFact) {
    model.deleteFact(fact.id)
}
