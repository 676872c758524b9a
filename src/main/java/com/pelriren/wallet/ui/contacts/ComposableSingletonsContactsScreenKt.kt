/*
 * Holds the contacts screen's fixed text and spacing as composable lambdas, each stored once in
 * this object so the same instance can be passed to a slot rather than rebuilt. Their receiver
 * types show where each fits: LazyItemScope ones go into lazy-list items, RowScope ones into row
 * content such as button labels. None holds state. Each reads typography and colours from
 * MaterialTheme when it composes, so it follows the current theme.
 */
package com.pelriren.wallet.ui.contacts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsContactsScreen {
  /**
   * Title above the connections list, with 16dp of vertical padding to set it apart from the
   * items.
   */
  internal val connectionsTitle: @Composable LazyItemScope.() -> Unit = {
    val titleLarge = MaterialTheme.typography
        .titleLarge
    Text(text = "Connections",
        modifier = Modifier.padding(vertical = 16.dp),
        style = titleLarge)
  }

  /**
   * Note for when there are no connections, shown in the muted onSurfaceVariant colour.
   */
  internal val emptyNote: @Composable LazyItemScope.() -> Unit = {
    val bodySmall = MaterialTheme.typography
        .bodySmall
    Text(text = "no connections — and none needed; the wallet pays any code without them. Payments show up here once the wallet has recorded where they went, and you can put a name to anyone you recognise.",
        color = MaterialTheme.colorScheme.onSurfaceVariant, style = bodySmall)
  }

  /**
   * Uses the same muted small style as the empty note and the same padding as the title.
   */
  internal val connectionsExplainer: @Composable LazyItemScope.() -> Unit = {
    val bodySmall = MaterialTheme.typography
        .bodySmall
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    Text(text = "Entirely optional — a wallet without connections is exactly as private and capable as before. These are your own past payments, grouped by the code each one went to and named by you. They are a record, not a rule: this version does not yet pin a name to a code, so nothing here decides where a future payment goes — you still read the code you are paying, every time. Names live only on this phone and are never sent anywhere; on a new phone, your words restore your money, and these names come back with a phone backup or you write them again.",
        modifier = Modifier.padding(vertical = 16.dp),
        color = onSurfaceVariant, style = bodySmall)
  }

  internal val backLabel: @Composable RowScope.() -> Unit = {
    Text(text = "‹ Connections")
  }

  /**
   * Has no receiver, so it can fill a slot that takes a plain composable, such as a text field
   * label.
   */
  internal val nicknamePrompt: @Composable () -> Unit = {
    Text(text = "nickname — only you see it")
  }

  internal val saveLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Save")
  }

  internal val cancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  /**
   * Has top padding only, so the header sits close to the payments listed under it.
   */
  internal val paymentsHeader: @Composable LazyItemScope.() -> Unit = {
    val labelLarge = MaterialTheme.typography
        .labelLarge
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant
    Text(text = "Payments",
        modifier = Modifier.padding(top = 8.dp),
        color = onSurfaceVariant, style = labelLarge)
  }

  /**
   * A padding-only modifier makes this Spacer 24dp tall at the end of the list.
   */
  internal val bottomSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.padding(bottom = 24.dp))
  }
}
