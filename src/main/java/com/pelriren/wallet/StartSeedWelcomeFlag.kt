package com.pelriren.wallet

// Passes the per-wallet welcome flag through unchanged.
internal suspend fun startSeedWelcomeFlag(perWalletFlag: Boolean): Boolean = perWalletFlag
