/*
 * Zero-argument callback that forwards each call to the model's hekteMomentConfirm.
 */
package com.pelriren.wallet.ui.tai

internal class HekteMomentConfirmRef(
    private val model: TaiChatModel,
) : Function0<Unit> {
    override fun invoke() = model.hekteMomentConfirm()
}
