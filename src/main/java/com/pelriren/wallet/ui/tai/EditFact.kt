/*
 * Replaces a fact's text in the memory model, addressing the fact by its id.
 */
package com.pelriren.wallet.ui.tai

internal suspend fun editFact(model: TaiMemoryModel, fact: TaiFact, text: String) {
    model.editFact(fact.id, text)
}
