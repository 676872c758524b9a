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
        internal val lambda_776373095: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.backup_show_words)) }
        internal val lambda_1272400208: @Composable RowScope.() -> Unit =
            { Text(stringResource(R.string.backup_done_continue)) }
        /**
         * Callbacks in these previews are empty, so taps do nothing.
         */
        internal val lambda_1466265567: @Composable () -> Unit = { WarningsContent(null, {}) }
        /**
         * The inner field is read only when this lambda runs, so the order in which the pairs are
         * declared does not matter.
         */
        internal val lambda_9628646: @Composable () -> Unit = { Surface(content = lambda_1466265567) }
        internal val lambda_38063977: @Composable () -> Unit = {
            RevealContent(
                PREVIEW_ONLY_TEST_VECTOR_WORDS,
                false,
                null,
                stringResource(R.string.backup_done_default),
                {},
            )
        }
        internal val lambda_1496431004: @Composable () -> Unit = { Surface(content = lambda_38063977) }
        /**
         * Same reveal preview as above, but with no words and the boolean argument set to true.
         */
        internal val lambda_1147972573: @Composable () -> Unit = {
            RevealContent(
                emptyList(),
                true,
                null,
                stringResource(R.string.backup_done_default),
                {},
            )
        }
        internal val lambda_1932262904: @Composable () -> Unit = { Surface(content = lambda_1147972573) }
        internal val lambda_805215660: @Composable () -> Unit = { BackupDoneScreen({}) }
        internal val lambda_685923343: @Composable () -> Unit = { Surface(content = lambda_805215660) }
    }
}
