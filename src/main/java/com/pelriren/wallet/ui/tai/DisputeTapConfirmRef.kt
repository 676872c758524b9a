/*
 * Zero-argument callback that forwards each call to the model's disputeTapConfirm.
 */
package com.pelriren.wallet.ui.tai

internal class DisputeTapConfirmRef(
    private val model: TaiChatModel,
) : Function0<Unit> {
    override fun invoke() = model.disputeTapConfirm()
}
