/*
 * Models each possible result of one claim attempt as a closed set of outcomes, and each outcome
 * fixes whether a trace is owed. Only a successful claim and standing aside for a live foreground
 * app owe none; an empty window, a spent budget, a failed open and a missing wallet all do.
 */
package com.pelriren.wallet

/**
 * What a single claim attempt resolved to. Each outcome states whether it [owesTrace].
 */
sealed interface ClaimOutcome {
    /** The claim went through. */
    data object Claimed : ClaimOutcome {
        override val owesTrace: Boolean = false
    }

    /** Nothing was found to claim in the window. */
    data object WindowEmpty : ClaimOutcome {
        override val owesTrace: Boolean = true
    }

    /** The foreground app was live, so this attempt stood aside. */
    data object ForegroundLive : ClaimOutcome {
        override val owesTrace: Boolean = false
    }

    /** The claim budget was already spent. */
    data object BudgetSpent : ClaimOutcome {
        override val owesTrace: Boolean = true
    }

    /** The wallet could not be opened, for the reason in [why]. */
    data class OpenFailed(val why: String) : ClaimOutcome {
        override val owesTrace: Boolean = true
    }

    /** There is no wallet to claim for. */
    data object NoWallet : ClaimOutcome {
        override val owesTrace: Boolean = true
    }

    /**
     * Abstract with no default, so every new outcome must set its own value.
     */
    val owesTrace: Boolean
}
