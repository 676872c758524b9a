/*
 * Holds composable lambdas as fields so each is built once and reused. Two RowScope lambdas label
 * buttons, and the rest come in preview pairs: an inner lambda calls a screen composable with
 * placeholder arguments and empty callbacks, and an outer one passes it as a Surface's content.
 */
package com.pelriren.wallet.ui.backup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.pelriren.wallet.R

/**
 * Shared composable lambdas used by the backup screens: button contents and the
 * preview bodies, each preview wrapped in a [Surface].
 */
object ComposableSingletons {
    object BackupScreens {
        /**
         * The RowScope receiver lets these fill a Row-based slot such as a button's content, and
         * the string is resolved at composition, so it follows the current locale.
         */
        internal val showWordsLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.backup_show_words)) }
        internal val doneContinueLabel: @Composable RowScope.() -> Unit =
            { Text(stringResource(R.string.backup_done_continue)) }
        /**
         * Callbacks in these previews are empty, so taps do nothing.
         */
        internal val warningsPreviewContent: @Composable () -> Unit = { WarningsContent(null, {}) }
        /**
         * The inner field is read only when this lambda runs, so the order in which the pairs are
         * declared does not matter.
         */
        internal val warningsSurfacePreview: @Composable () -> Unit = { Surface(content = warningsPreviewContent) }
        internal val revealPreviewContent: @Composable () -> Unit = {
            RevealContent(
                PREVIEW_ONLY_TEST_VECTOR_WORDS,
                false,
                null,
                stringResource(R.string.backup_done_default),
                {},
            )
        }
        internal val revealSurfacePreview: @Composable () -> Unit = { Surface(content = revealPreviewContent) }
        /**
         * Same reveal preview as above, but with no words and the boolean argument set to true.
         */
        internal val castRefusalPreviewContent: @Composable () -> Unit = {
            RevealContent(
                emptyList(),
                true,
                null,
                stringResource(R.string.backup_done_default),
                {},
            )
        }
        internal val castRefusalSurfacePreview: @Composable () -> Unit = { Surface(content = castRefusalPreviewContent) }
        internal val donePreviewContent: @Composable () -> Unit = { BackupDoneScreen({}) }
        internal val doneSurfacePreview: @Composable () -> Unit = { Surface(content = donePreviewContent) }
    }
}
