/*
 * Zero-argument callback that forwards each call to the model's walletMomentNotNow.
 */
package com.pelriren.wallet.ui.tai

internal class WalletMomentNotNowRef(
    private val model: TaiChatModel,
) : Function0<Unit> {
    override fun invoke() = model.walletMomentNotNow()
}
