package com.pelriren.wallet.ui.tai

/**
 * The pick-failed scenario: the asker's PICKED model failed (`attempts`
 * carries the fatal hop) and a fallback answered anyway.
 */
val taiChatPickFailedTurn: suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome = { _ ->
    TaiTurnOutcome.Answered(
        answer = "stub-echo here. Claude's key was refused, so I answered.",
        model = "local:stub-echo:v1",
        // The local hop is the model that actually answered; the asker's pick
        // failed fatally, and the attempts record why.
        servedBy = "stub-echo",
        attempts = listOf(
            TaiAttempt(
                target = "anthropic:claude-opus-5",
                outcome = "fatal",
                detail = "HTTP 401",
            ),
        ),
        pick = TaiPick(picked = "anthropic:claude-opus-5", fellBack = true, skipped = null),
    )
}
