/*
 * Keeps each composable lambda as a field of one object, so each is built once and reused. The
 * RowScope lambdas each render one localized Text and fit the content slot of a row-based
 * composable such as a button. The plain lambdas call the onboarding screens with fixed arguments,
 * one per visible state of each screen.
 */
package com.pelriren.wallet.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelriren.wallet.R

/**
 * Shared composable lambdas for the onboarding screens: button labels and
 * previews. Every handler passed in the previews is a no-op.
 */
object ComposableSingletons {
    internal val createWalletLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.onboarding_create))
    }

    internal val restoreWalletLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.onboarding_restore))
    }

    /**
     * Sets labelSmall instead of inheriting the default style, so this label renders smaller than
     * the plain button labels.
     */
    internal val legalLinkLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.onboarding_legal_link),
            style = MaterialTheme.typography.labelSmall
        )
    }

    internal val createdUnbackedContinueLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.backup_done_continue))
    }

    /**
     * Uses bodySmall, which keeps this offer text between the default labels and the labelSmall
     * link in size.
     */
    internal val passphraseOfferLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.restore_passphrase_offer),
            style = MaterialTheme.typography.bodySmall
        )
    }

    internal val welcomePreviewContent: @Composable () -> Unit = {
        WelcomeScreen({ }, { }, { })
    }

    /**
     * A fourth argument is passed here, an error message, so this shows the failure state instead
     * of the plain welcome.
     */
    internal val welcomeFailedPreviewContent: @Composable () -> Unit = {
        WelcomeScreen(
            { }, { }, { },
            "the wallet engine couldn't start: backup server unreachable"
        )
    }

    internal val creatingPreviewContent: @Composable () -> Unit = {
        CreatingScreen(false)
    }

    /**
     * Same screen with its one Boolean set to true, so both values of the flag are shown.
     */
    internal val creatingSlowPreviewContent: @Composable () -> Unit = {
        CreatingScreen(true)
    }

    internal val createdUnbackedPreviewContent: @Composable () -> Unit = {
        CreatedUnbackedScreen(
            "nimbus couldn't reach the backup service. Your wallet is created \u2014 backup will retry the next time nimbus opens. (EngineException.Wallet)",
            { }
        )
    }

    /**
     * A null second argument means no error text; the handler takes two values and ignores both.
     */
    internal val restorePreviewContent: @Composable () -> Unit = {
        RestoreScreen(false, null, { _, _ -> })
    }

    internal val restoreFailedPreviewContent: @Composable () -> Unit = {
        RestoreScreen(
            false,
            "that recovery phrase isn't valid \u2014 check the words and their order",
            { _, _ -> }
        )
    }
}
