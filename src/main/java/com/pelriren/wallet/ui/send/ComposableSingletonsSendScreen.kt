/*
 * Holds the send screen's button-label lambdas, each composing a Text from a string resource, with
 * RowScope receivers so they fit button content slots.
 */
package com.pelriren.wallet.ui.send

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.pelriren.wallet.R

/**
 * Shared composable lambdas used by the send screen's buttons.
 */
object ComposableSingletonsSendScreen {
  internal val scanLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.send_scan)) }
  internal val pasteLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.send_paste)) }
  internal val clearLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.send_clear)) }
  /**
   * Only the review label adds 6 dp of vertical padding, so its button stands taller than scan,
   * paste and clear.
   */
  internal val reviewLabel: @Composable RowScope.() -> Unit = { Text(modifier = Modifier.padding(vertical = 6.dp), text = stringResource(id = R.string.send_review)) }
}
