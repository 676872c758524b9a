package com.pelriren.wallet.ui.tai

// Default dig-deeper submission of the fake: the road is unreachable.
internal val defaultDigDeeperScript:
    suspend (FakeTaiCompanionClient.DigDeeperCall) -> TaiDigDeeperWire.SubmitVerdict.Unreachable = {
        TaiDigDeeperWire.SubmitVerdict.Unreachable
    }
