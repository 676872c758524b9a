/*
 * Keeps the tai screens' fixed content as lambdas held in vals of one object: button labels,
 * text-field prompts and the "tai is off" block. Each lambda is built once, and the same instance
 * is handed out every time a screen reads it. Most take a RowScope receiver, so they fit
 * row-shaped content slots; gatePoints takes a ColumnScope, and the two prompts take none. None
 * captures state, so their text and layout depend only on the theme in effect where they are
 * called.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * As an internal object, its vals are created on first access and then shared for the life of the
 * process; nothing here changes after that.
 */
internal object ComposableSingletonsTaiScreens {
  /**
   * Each screen has its own "Back" val even though the text is the same, so changing one label's
   * wording or style leaves the other screens' labels untouched.
   */
  val privacyBackLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Back",
        )
      }

  val turnOnTaiLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Turn on tai",
        )
      }

  /**
   * Draws the title, then one GatePoint for each entry of TaiGateCopy.ORDERED, in that
   * collection's iteration order and 14 dp apart; if the collection is empty, only the title
   * shows. The ColumnScope receiver means it can only be passed where column content is expected.
   */
  val gatePoints: @Composable ColumnScope.() -> Unit =
      {
        Text(
          text = "tai is off",
          style = MaterialTheme.typography.titleLarge,
        )
        Column(
          modifier = Modifier,
          verticalArrangement = Arrangement.spacedBy(
            space = 14.dp,
          ),
        ) { TaiGateCopy.ORDERED.forEach { point -> GatePoint(point) } }
      }

  val ledgerLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Ledger",
        )
      }

  val companionLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Companion",
        )
      }

  val memoryLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Memory",
        )
      }

  /**
   * Has no receiver, so it suits slots typed as a plain composable lambda rather than row content;
   * payloadPrompt is the same.
   */
  val messagePrompt: @Composable () -> Unit =
      {
        Text(
          text = "Message tai…",
        )
      }

  val sendLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Send",
        )
      }

  /**
   * MaterialTheme.typography is read when the lambda runs, not when the val is created, so
   * labelMedium here and in the labels below follows whichever theme wraps the caller.
   */
  val digDeeperLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Dig deeper",
          style = MaterialTheme.typography.labelMedium,
        )
      }

  val disputeLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "This answer wasn't good",
          style = MaterialTheme.typography.labelMedium,
        )
      }

  val rememberLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Remember this",
          style = MaterialTheme.typography.labelMedium,
        )
      }

  /**
   * Uses the theme's error color, as do memoryDeleteLabel, eraseMemoryLabel and deleteFactLabel;
   * unlike memoryDeleteLabel, this one also uses labelMedium.
   */
  val turnDeleteLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Delete",
          style = MaterialTheme.typography.labelMedium,
          color = MaterialTheme.colorScheme.error,
        )
      }

  val chatBackLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Back",
          style = MaterialTheme.typography.labelMedium,
        )
      }

  val hireLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Let tai hire",
        )
      }

  val hireNotNowLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Not now",
        )
      }

  val sendForCheckLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Send for a check",
        )
      }

  /**
   * Same text as hireNotNowLabel, but kept as a separate val, like the Back labels, so the two can
   * change independently.
   */
  val disputeNotNowLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Not now",
        )
      }

  val pairingBackLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Back",
        )
      }

  val cancelLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Cancel",
        )
      }

  val forgetLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Forget",
        )
      }

  val keepItLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Keep it",
        )
      }

  /**
   * Same text as staleForgetCompanionLabel, but the two are separate instances, so changing one
   * does not affect the other.
   */
  val pairedForgetCompanionLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Forget this companion",
        )
      }

  val staleForgetCompanionLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Forget this companion",
        )
      }

  val payloadPrompt: @Composable () -> Unit =
      {
        Text(
          text = "Paste the pairing payload…",
        )
      }

  val memoryBackLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Back",
        )
      }

  val eraseEverythingLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Erase everything",
        )
      }

  val eraseBackLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Back",
        )
      }

  val backLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Back",
        )
      }

  val keepLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Keep",
        )
      }

  /**
   * Same text as turnDeleteLabel but keeps the default text style, so the two labels can look
   * different in size.
   */
  val memoryDeleteLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Delete",
          color = MaterialTheme.colorScheme.error,
        )
      }

  val exportMemoryLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Export memory as JSON",
        )
      }

  val eraseMemoryLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Erase tai's memory…",
          color = MaterialTheme.colorScheme.error,
        )
      }

  val turnOffTaiLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Turn off tai",
        )
      }

  val saveLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Save",
        )
      }

  val editBackLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Back",
        )
      }

  val deleteFactLabel: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Delete this fact",
          color = MaterialTheme.colorScheme.error,
        )
      }
}
