package com.pelriren.wallet

import com.pelriren.wallet.engine.EngineState

// Classify one engine reading: true = the engine is Ready; Syncing / Failed / NeedsSetup are not.
internal suspend fun engineReady(state: EngineState): Boolean = state == EngineState.Ready
