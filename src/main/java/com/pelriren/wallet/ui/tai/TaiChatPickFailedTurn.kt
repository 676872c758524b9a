package com.pelriren.wallet.ui.tai

/**
 * The pick-failed scenario: the asker's PICKED model failed (`attempts`
 * carries the fatal hop) and a fallback answered anyway.
 */
val taiChatPickFailedTurn: suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome = { _ ->
    TaiTurnOutcome.Answered(
        text = "stub-echo here. Claude's key was refused, so I answered.",
        route = "local:stub-echo:v1",
        // The local hop is the model that actually answered; the asker's pick
        // failed fatally, and the attempts record why.
        model = "stub-echo",
        attempts = listOf(
            TaiAttempt(
                route = "anthropic:claude-opus-5",
                failClass = "fatal",
                reason = "HTTP 401",
            ),
        ),
        pick = TaiPick(requested = "anthropic:claude-opus-5", honored = false, why = null),
    )
}
