/*
 * Asks the memory model to promote a fact, passing only its id.
 */
package com.pelriren.wallet.ui.tai

internal suspend fun promoteFact(model: TaiMemoryModel, fact: TaiFact) {
    model.promote(fact.id)
}
