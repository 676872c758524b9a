package com.pelriren.wallet.ui.tai

/**
 * No turn is passed; the model decides what is declined.
 */
private class DisputeTapNotNowRef(
    private val model: TaiChatModel,
) : Function0<Unit> {
    override fun invoke() = model.disputeTapNotNow()
}
