/*
 * Holds one reusable composable lambda with a RowScope receiver that draws the text "Back".
 */
package com.pelriren.wallet.ui.tai.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val ledgerBackLabel: @Composable RowScope.() -> Unit = { Text("Back") }
