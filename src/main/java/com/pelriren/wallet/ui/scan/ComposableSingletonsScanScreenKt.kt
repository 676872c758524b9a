package com.pelriren.wallet.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.pelriren.wallet.R

/**
 * The label lambda lives in an object, so every use shares one instance.
 */
internal object ComposableSingletonsScanScreenKt {

  /** Label of the close text button: the close string, in white. */
  internal val closeLabel: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.scan_close), color = Color.White)
  }
}
