package com.pelriren.wallet.ui.tai

// Default dig-deeper result of the fake: nothing is ever fetched.
internal val defaultDigDeeperResultScript: suspend (String) -> Nothing? = { null }
