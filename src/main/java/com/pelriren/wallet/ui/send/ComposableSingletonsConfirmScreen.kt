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
   * This and the next two lambdas show the same confirm_done label as separate instances, so
   * editing one leaves the others unchanged.
   */
  internal val `lambda$742864203`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.confirm_done)) }
  internal val `lambda$625227434`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.confirm_done)) }
  internal val `lambda$507590665`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.confirm_done)) }
  internal val `lambda$389953896`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.confirm_back_to_wallet)) }
  internal val `lambda$272317127`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.confirm_try_again)) }
  /**
   * These two take no RowScope receiver, so they fit slots outside a Row, such as a text field
   * placeholder.
   */
  internal val `lambda$_2009322175`: @Composable () -> Unit = { Text(text = stringResource(id = R.string.confirm_amount_placeholder)) }
  internal val `lambda$1511403439`: @Composable () -> Unit = { Text(text = stringResource(id = R.string.confirm_custom_fee_placeholder)) }
  internal val `lambda$312456368`: @Composable RowScope.() -> Unit = { Text(text = stringResource(id = R.string.confirm_back)) }
  /**
   * Only this label adds 8.dp vertical padding, which makes the slot it fills taller than the
   * others.
   */
  internal val `lambda$26010889`: @Composable RowScope.() -> Unit = { Text(modifier = Modifier.padding(vertical = 8.dp), text = stringResource(id = R.string.confirm_button)) }
}
