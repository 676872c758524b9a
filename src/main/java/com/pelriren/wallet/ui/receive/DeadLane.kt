package com.pelriren.wallet.ui.receive

import com.pelriren.wallet.engine.EngineException
import com.pelriren.wallet.engine.FakeWalletEngine
import com.pelriren.wallet.engine.WalletEngine

/**
 * Forwards every call to the fake engine except `receiveJitVariable`, which always
 * fails with the same connect error the `/fee` endpoint produces.
 */
internal class DeadLane(delegate: FakeWalletEngine) : WalletEngine by delegate {
    /**
     * Always throws without calling the delegate, so only this receive path fails while everything
     * else behaves like the fake.
     */
    override suspend fun receiveJitVariable(): String {
        throw EngineException.Wallet(
            "/fee request: https://…/api/v1/fee: Connect error",
        )
    }
}
