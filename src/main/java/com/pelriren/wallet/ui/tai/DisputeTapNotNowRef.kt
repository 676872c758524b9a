/*
 * Zero-argument callback that forwards each call to the model's disputeTapNotNow.
 */
package com.pelriren.wallet.ui.tai

internal class DisputeTapNotNowRef(
    private val model: TaiChatModel,
) : Function0<Unit> {
    override fun invoke() = model.disputeTapNotNow()
}
