/*
 * Zero-argument callback that passes its captured turn to the model's disputeTap.
 */
package com.pelriren.wallet.ui.tai

internal class DisputeTapClick(
    private val model: TaiChatModel,
    private val turn: TaiTurn,
) : Function0<Unit> {
    override fun invoke() = model.disputeTap(turn)
}
