package com.pelriren.wallet.ui.tai.wallet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Top-level label contents, created once and reused wherever these buttons are shown.
 */
internal val lambda_148325841: @Composable RowScope.() -> Unit = { Text("Enable wallet answers") }

internal val lambda_995589267: @Composable RowScope.() -> Unit = { Text("Not now") }
