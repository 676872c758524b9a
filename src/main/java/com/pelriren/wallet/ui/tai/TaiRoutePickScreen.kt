/*
 * Builds the route menu from TaiChatModel's link, preferred route and market-model pin, and each
 * radio row writes its choice straight back to the model. The first row clears the preference. One
 * row follows per route the link declares, and the Hekte row's title depends on whether the link
 * declares a budget and whether the pick is armed. Only when the preferred route is Hekte and the
 * link carries a market catalog does a second list appear, pinning a market model or, with null,
 * any model.
 */
package com.pelriren.wallet.ui.tai

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.money.taiFramedRoute
import com.pelriren.wallet.ui.tai.ComposableSingletonsTaiScreens as Labels

/** The route menu: the usual order or one declared route first, and for Hekte the market model pin. */
@Composable
fun TaiRoutePickScreen(model: TaiChatModel, onBack: () -> Unit) {
    val link by model.link.collectAsStateWithLifecycle()
    val preferred by model.preferredRoute.collectAsStateWithLifecycle()
    val pin by model.preferredMarketModel.collectAsStateWithLifecycle()
    // Armed is computed once per composition from the link and is used by both the menu title and
    // the Hekte row title.
    val armed = model.hektePickArmed(link)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                TaiHekteRoute.menuTitle(link, preferred, armed, pin),
                Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            TextButton(onClick = onBack, content = Labels.pairingBackLabel)
        }
        PickRow(TaiPickCopy.USUAL_ORDER_TITLE, TaiPickCopy.USUAL_ORDER_SUBTITLE, preferred == null) {
            model.setPreferredRoute(null)
        }
        // Without a link no route rows appear, leaving just the usual-order row and the footnote.
        // Non-Hekte routes show their framed name; a Hekte route shows the undeclared title when
        // there is no budget, the disarmed title when there is a budget but the pick is not armed,
        // and the plain title otherwise.
        link?.routes?.forEach { route ->
            val title = if (!TaiHekteRoute.isHekte(route)) taiFramedRoute(route)
            else if (link?.hekteBudgetSat == null) TaiHekteRoute.ROW_TITLE_UNDECLARED
            else if (!armed) TaiHekteRoute.ROW_TITLE_DISARMED
            else TaiHekteRoute.ROW_TITLE
            PickRow(title, null, preferred == route) { model.setPreferredRoute(route) }
        }
        val catalog = link?.marketModels
        // The rows are derived from the link on every pass but are drawn only inside the pin
        // section below.
        val rows = TaiPickLaw.marketModelRows(link)
        // This local copy allows the non-null smart cast in the condition that follows.
        val picked = preferred
        if (picked != null && TaiHekteRoute.isHekte(picked) && catalog != null) {
            Text(TaiMarketPin.HEADING, style = MaterialTheme.typography.titleSmall)
            Text(
                if (catalog.observed.isEmpty()) TaiMarketPin.NONE_SEEN_YET else TaiMarketPin.CAPTION,
                style = MaterialTheme.typography.bodySmall,
            )
            PickRow(TaiMarketPin.ANY_ROW_TITLE, null, pin == null) { model.setPreferredMarketModel(null) }
            // The time is read once, so every row note in this pass is measured against the same
            // instant.
            val now = model.nowEpochSeconds()
            rows.forEach { row ->
                PickRow(TaiMarketPin.rowTitle(row), TaiMarketPin.rowNote(catalog, row, now), pin == row) {
                    model.setPreferredMarketModel(row)
                }
            }
        }
        Text(TaiPickCopy.PICKER_FOOTNOTE, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable
private fun PickRow(title: String, note: String?, selected: Boolean, onPick: () -> Unit) {
    // Tapping the whole row or the radio button both call onPick, and a single selected flag
    // drives both visuals.
    Row(
        Modifier.fillMaxWidth().selectable(selected = selected, onClick = onPick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onPick)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyMedium)
            note?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
