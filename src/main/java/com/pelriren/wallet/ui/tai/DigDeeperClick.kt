/*
 * Zero-argument callback that passes its captured turn to the model's digDeeper.
 */
package com.pelriren.wallet.ui.tai

internal class DigDeeperClick(
    private val model: TaiChatModel,
    private val turn: TaiTurn,
) : Function0<Unit> {
    override fun invoke() = model.digDeeper(turn)
}
