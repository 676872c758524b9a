package com.pelriren.wallet.ui.tai

// Default turn of the fake: echoes the caller's message back.
internal val defaultTurnScript: suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome.Answered = { call ->
    TaiTurnOutcome.Answered(
        text = "stub-echo here. Your last words: \"${call.message}\".",
        route = "local:stub-echo:v1",
        model = "stub-echo",
    )
}
