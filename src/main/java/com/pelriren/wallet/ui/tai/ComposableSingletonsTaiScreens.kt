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
 * Every entry is a fixed composable lambda that captures nothing, so one shared instance can serve
 * every use and no new lambda is allocated on recomposition. Anything that needs a caller's value
 * or state cannot live here.
 */
internal object `ComposableSingletons$TaiScreensKt` {
  /**
   * Entries typed RowScope.() -> Unit fit Material3 button content slots, which lay out their
   * content in a row.
   */
  val `lambda$-1397587803`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Back",
        )
      }

  val `lambda$-1276219025`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Turn on tai",
        )
      }

  /**
   * Gate points render in TaiGateCopy.ORDERED order, 14.dp apart. With an empty list only the
   * title shows.
   */
  val `lambda$1499951296`: @Composable ColumnScope.() -> Unit =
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

  val `lambda$263813839`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Ledger",
        )
      }

  val `lambda$-1482960118`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Companion",
        )
      }

  val `lambda$-1066280077`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Memory",
        )
      }

  /**
   * This entry has no RowScope receiver, so it fits slots that take a plain composable lambda
   * rather than button content.
   */
  val `lambda$-837073092`: @Composable () -> Unit =
      {
        Text(
          text = "Message tai…",
        )
      }

  val `lambda$-2011013147`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Send",
        )
      }

  val `lambda$1842211591`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Dig deeper",
          style = MaterialTheme.typography.labelMedium,
        )
      }

  val `lambda$-980477112`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "This answer wasn't good",
          style = MaterialTheme.typography.labelMedium,
        )
      }

  val `lambda$1152632149`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Remember this",
          style = MaterialTheme.typography.labelMedium,
        )
      }

  /**
   * The error colour marks actions that remove data. Delete and the erase entries use it, while
   * neutral labels keep the default colour.
   */
  val `lambda$999956414`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Delete",
          style = MaterialTheme.typography.labelMedium,
          color = MaterialTheme.colorScheme.error,
        )
      }

  val `lambda$2101418832`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Back",
          style = MaterialTheme.typography.labelMedium,
        )
      }

  val `lambda$-2143450040`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Let tai hire",
        )
      }

  val `lambda$-520713014`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Not now",
        )
      }

  val `lambda$-2084740429`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Send for a check",
        )
      }

  val `lambda$-462003403`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Not now",
        )
      }

  val `lambda$1660373404`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Back",
        )
      }

  val `lambda$1338441165`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Cancel",
        )
      }

  val `lambda$-309380896`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Forget",
        )
      }

  val `lambda$2033396853`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Keep it",
        )
      }

  /**
   * This entry and the next show the same text but are separate values. Changing one leaves the
   * other as it is.
   */
  val `lambda$-2130601445`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Forget this companion",
        )
      }

  val `lambda$-1926067390`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Forget this companion",
        )
      }

  /**
   * Like the message entry, this has no row receiver and suits a plain composable slot.
   */
  val `lambda$1899330413`: @Composable () -> Unit =
      {
        Text(
          text = "Paste the pairing payload…",
        )
      }

  val `lambda$1947346187`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Back",
        )
      }

  val `lambda$503089495`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Erase everything",
        )
      }

  val `lambda$1424730404`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Back",
        )
      }

  val `lambda$-447596435`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Back",
        )
      }

  val `lambda$1248666464`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Keep",
        )
      }

  val `lambda$1196146007`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Delete",
          color = MaterialTheme.colorScheme.error,
        )
      }

  val `lambda$-223719780`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Export memory as JSON",
        )
      }

  val `lambda$-1981791799`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Erase tai's memory…",
          color = MaterialTheme.colorScheme.error,
        )
      }

  val `lambda$-674856192`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Turn off tai",
        )
      }

  val `lambda$-234253128`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Save",
        )
      }

  val `lambda$-1417505183`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Back",
        )
      }

  val `lambda$293773184`: @Composable RowScope.() -> Unit =
      {
        Text(
          text = "Delete this fact",
          color = MaterialTheme.colorScheme.error,
        )
      }
}
