/*
 * Holds fixed button label content as composable lambdas in one object, so each label is a single
 * shared instance that a button's row-scoped content slot can reuse.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared button labels for the Tai turn-on screen, kept as singleton composable lambdas.
 */
object ComposableSingletonsTaiTurnOn {
    // Secondary text button offering to pair one's own Mac.
    internal val pairOwnMacLabel: @Composable RowScope.() -> Unit = {
        Text(text = "I have my own Mac \u2014 pair it instead")
    }

    /**
     * Label for a button that steps back.
     */
    internal val turnOnBackLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Back")
    }

    /**
     * Label for a button that starts earning setup.
     */
    internal val setUpEarningLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Set up earning")
    }

    /**
     * Label for a button that retries.
     */
    internal val tryAgainLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Try again")
    }

    /**
     * Label for a button that opens chat.
     */
    internal val startChattingLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Start chatting")
    }
}
