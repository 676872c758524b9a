/*
 * Holds the app root's row-content lambdas, each drawing one string resource as text. Because they
 * are vals on an object, each lambda is built once and the same instance is passed on every
 * recomposition.
 */
package com.pelriren.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

/** The app root's composable lambdas, each created once. */
internal object ComposableSingletonsAppRootKt {
    /**
     * Only the wordmark sets a style, titleMedium; the others use the default.
     */
    internal val wordmarkLambda: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.wordmark),
            style = MaterialTheme.typography.titleMedium,
        )
    }

    internal val homeSettingsLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.home_settings))
    }

    internal val lockUnlockLambda: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.lock_unlock))
    }
}
