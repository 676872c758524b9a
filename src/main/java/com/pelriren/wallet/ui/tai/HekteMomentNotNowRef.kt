/*
 * Zero-argument callback that forwards each call to the model's hekteMomentNotNow.
 */
package com.pelriren.wallet.ui.tai

internal class HekteMomentNotNowRef(
    private val model: TaiChatModel,
) : Function0<Unit> {
    override fun invoke() = model.hekteMomentNotNow()
}
