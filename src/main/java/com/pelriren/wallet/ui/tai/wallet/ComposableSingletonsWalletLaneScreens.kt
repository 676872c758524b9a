/*
 * Holds two reusable composable lambdas with a RowScope receiver, drawing the labels for enabling
 * wallet answers and for declining.
 */
package com.pelriren.wallet.ui.tai.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val enableWalletAnswersLabel: @Composable RowScope.() -> Unit = { Text("Enable wallet answers") }

internal val walletAnswersNotNowLabel: @Composable RowScope.() -> Unit = { Text("Not now") }
