package com.pelriren.wallet.ui.tai

// Default turn of the fake: echoes the caller's message back.
internal val defaultTurnScript: suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome.Answered = { call ->
    TaiTurnOutcome.Answered(
        text = "stub-echo here. Your last words: \"${call.message}\".",
        modelId = "local:stub-echo:v1",
        skillId = "stub-echo",
    )
}
