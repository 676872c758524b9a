/*
 * Lays out a full-size column split into a scrolling content area and a footer of actions beneath
 * it that never scrolls. The outer column stacks the two inner columns top to bottom, and because
 * only the content column has a weight, the footer gets its natural height and the content takes
 * whatever height is left. Both inner columns use the caller's horizontal alignment, while padding
 * and arrangement are set for each separately.
 */
package com.pelriren.wallet.ui.glass

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * A vertical column with scrollable primary content and always-visible footer action(s).
 *
 * Use this when a screen has top/middle content that may need to scroll, while keeping a large
 * call-to-action (e.g. "Continue") anchored at the bottom.
 */
@Composable
fun StandingActions(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    reverseScrolling: Boolean = false,
    actionsPadding: PaddingValues = PaddingValues(0.dp),
    horizontalAlignment: Alignment.Horizontal = Alignment.CenterHorizontally,
    verticalArrangement: Arrangement.Vertical = Arrangement.spacedBy(20.dp),
    actionsArrangement: Arrangement.Vertical = Arrangement.spacedBy(12.dp),
    actions: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The outer column's own Top and Start settings are fixed; the caller's alignment only applies
    // inside the two children.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The weight comes before verticalScroll so scrolling is bounded by the leftover height;
        // padding comes after it, so the padding scrolls along with the content.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(
                    state = rememberScrollState(0),
                    reverseScrolling = reverseScrolling,
                )
                .padding(contentPadding),
            verticalArrangement = verticalArrangement,
            horizontalAlignment = horizontalAlignment,
        ) {
            content()
        }

        // With no weight, this column is measured at its wrapped height and stays pinned below the
        // scroll area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(actionsPadding),
            verticalArrangement = actionsArrangement,
            horizontalAlignment = horizontalAlignment,
        ) {
            actions()
        }
    }
}
