package com.pelriren.wallet.ui.tai

/**
 * The companion-unreachable scenario: the question could not reach the Mac
 * companion — a first-class outcome, not an error.
 */
val taiChatUnreachableTurn: suspend (FakeTaiCompanionClient.TurnCall) -> TaiTurnOutcome =
    { _ -> TaiTurnOutcome.Unreachable("connect timed out") }
