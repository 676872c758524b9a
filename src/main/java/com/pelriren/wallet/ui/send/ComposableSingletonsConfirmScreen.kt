/*
 * Holds fixed composable lambdas for the confirm screen: button labels and text-field prompts,
 * each reading its text from a string resource when composed. The row-scoped lambdas fit button
 * content slots, while the two prompts take no receiver.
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
 * Shared composable lambdas used by the confirm screen's buttons and text fields.
 */
object ComposableSingletonsConfirmScreen {
  /**
   * The three done labels render the same confirm_done string but stay separate values, so one can
   * be reworded without touching the others.
   */
  internal val succeededDoneLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.confirm_done)) }
  internal val broadcastDoneLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.confirm_done)) }
  internal val unverifiedDoneLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.confirm_done)) }
  internal val backToWalletLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.confirm_back_to_wallet)) }
  internal val tryAgainLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.confirm_try_again)) }
  internal val amountPrompt: @Composable () -> Unit = { Text(text = stringResource(id = R.string.confirm_amount_placeholder)) }
  internal val customFeePrompt: @Composable () -> Unit = { Text(text = stringResource(id = R.string.confirm_custom_fee_placeholder)) }
  internal val backLabel: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.confirm_back)) }
  /**
   * Only the confirm label adds 8 dp of vertical padding, making its button taller than the rest.
   */
  internal val confirmLabel: @Composable RowScope.() -> Unit = { Text(modifier = Modifier.padding(vertical = 8.dp), text = stringResource(id = R.string.confirm_button)) }
}
