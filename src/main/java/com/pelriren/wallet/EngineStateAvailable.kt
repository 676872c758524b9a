package com.pelriren.wallet

import com.pelriren.wallet.engine.EngineState

// Classify one engine reading: true = the engine has settled into Ready, Syncing, Failed or NeedsSetup.
internal suspend fun engineStateAvailable(state: EngineState): Boolean =
    state is EngineState.Ready || state is EngineState.Syncing ||
        state is EngineState.Failed || state is EngineState.NeedsSetup
