/*
 * Holds the seed-welcome screens' fixed button labels and field hints as composable lambdas stored
 * in vals, so each one is created once and the same instance is reused on every recomposition.
 * Most take a RowScope receiver, which is the shape of a Material3 button's content slot. The two
 * prompts take no receiver, so they can serve as text-field placeholders.
 */
package com.pelriren.wallet.ui.seedwelcome

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

// Shared button labels and field hints of the seed-welcome screens.
object ComposableSingletons {

    /**
     * Internal members keep these labels readable only inside this module.
     */
    object SeedWelcomeScreens {

        internal val skipScanLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Skip — you can scan later from Settings", style = MaterialTheme.typography.bodySmall)
        }

        /**
         * The failed and timed-out states each have their own retry and continue values, even
         * though the text is the same.
         */
        internal val welcomeFailedRetryLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Try the look-around again")
        }

        /**
         * The long continue text uses bodySmall so it stays compact inside its button.
         */
        internal val welcomeFailedContinueLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Continue to my wallet — scan later from Settings", style = MaterialTheme.typography.bodySmall)
        }

        internal val welcomeTimedOutRetryLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Try the look-around again")
        }

        internal val welcomeTimedOutContinueLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Continue to my wallet — scan later from Settings", style = MaterialTheme.typography.bodySmall)
        }

        /**
         * The vertical 8.dp padding makes the confirm button taller than buttons whose labels have
         * no padding.
         */
        internal val sweepConfirmLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Confirm", modifier = Modifier.padding(vertical = 8.dp))
        }

        internal val sweepQuoteRetryLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Try again")
        }

        internal val sweepDoneLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Done")
        }

        internal val sweepFailedRetryLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Try again")
        }

        /**
         * This hint lists the key forms the field accepts; monospace matches how keys are typed.
         */
        internal val keyPrompt: @Composable () -> Unit = {
            Text(text = "words · xprv · WIF · hex", fontFamily = FontFamily.Monospace)
        }

        /**
         * This lambda has no RowScope receiver because it is a field hint, not button content.
         */
        internal val passphrasePrompt: @Composable () -> Unit = {
            Text(text = "passphrase", fontFamily = FontFamily.Monospace)
        }

        internal val addPassphraseLabel: @Composable RowScope.() -> Unit = {
            Text(text = "These words have a passphrase (25th word)…", style = MaterialTheme.typography.bodySmall)
        }

        /**
         * This label gets the same 8.dp vertical padding as sweepConfirmLabel, so both buttons
         * have the same height.
         */
        internal val lookForMoneyLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Look for its money", modifier = Modifier.padding(vertical = 8.dp))
        }

        internal val backLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Back")
        }

        /**
         * This label uses the default text style, unlike the bodySmall labels above.
         */
        internal val scanAnotherLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Scan another")
        }

    }
}
