package com.pelriren.wallet

import com.pelriren.wallet.engine.EngineState

// Classify one engine reading: true = the engine needs setup, i.e. there is no wallet.
internal suspend fun engineNeedsSetup(state: EngineState): Boolean = state is EngineState.NeedsSetup
