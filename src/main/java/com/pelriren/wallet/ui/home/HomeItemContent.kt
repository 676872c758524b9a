/*
 * Renders one Home list row. It takes the payment at an index, builds its display from the screen
 * state's unit, clock, rates and currency, and passes that to ActivityRow with a tap callback. No
 * locale is passed, so the default locale formats amounts.
 */
package com.pelriren.wallet.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.pelriren.wallet.engine.Payment

internal class HomeItemContent(
    private val items: List<Payment>,
    private val state: HomeUiState,
    private val onRowTap: (Payment) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        val display = activityRowDisplay(
            p, state.btcUnit, state.nowEpochSeconds,
            rates = state.rates, fiatCode = state.fiatCode,
        )
        // Keyed on both the callback and the payment, so the tap lambda is rebuilt only when one
        // of them changes.
        val onTap = remember(onRowTap, p) { { onRowTap(p) } }
        ActivityRow(display, onTap)
    }
}
