/*
 * Renders the wallet's home screen with Jetpack Compose in two layers. The first HomeScreen
 * overload collects the model's flows with lifecycle awareness, packs them into a HomeUiState, and
 * hands that to the stateless overload. The stateless overload draws the screen top to bottom:
 * coin medallion, balance headline, receive/send buttons, dead-channel notice, the scrolling
 * activity list, the setup-done card and the latest event strip. Display values come from
 * balanceDisplay, activityRowDisplay, actionsEnabled and deadLaneTitle. MoneyDoors measures its
 * own labels to pick one of three button layouts.
 */
package com.pelriren.wallet.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.wallet.R
import com.pelriren.wallet.engine.Payment
import com.pelriren.wallet.ui.coin.CoinMedallion
import com.pelriren.wallet.ui.coin.Denomination

/**
 * Home screen: one headline balance, the receive/send doors, and the recent
 * activity list keyed by [Payment.key], with the notices below it.
 */
@Composable
fun HomeScreen(
    model: HomeModel,
    btcUnit: Boolean,
    fiatCurrency: String,
    onReceive: () -> Unit,
    onSend: () -> Unit,
    onOpenChannels: () -> Unit,
    onRowTap: (Payment) -> Unit,
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED by
    // default. Each delegated read is a State, so a new value on any of these flows recomposes
    // this wrapper and rebuilds the whole HomeUiState.
    val engineState by model.engineState.collectAsStateWithLifecycle()
    val balances by model.balances.collectAsStateWithLifecycle()
    val history by model.history.collectAsStateWithLifecycle()
    val lastEventText by model.lastEventText.collectAsStateWithLifecycle()
    // deadCount holds whatever collection deadChannelIds emits and is passed on unchanged as
    // deadChannelIds; the presenter reads its emptiness and size.
    val deadCount by model.deadChannelIds.collectAsStateWithLifecycle()
    val showSetupDone by model.showSetupDoneCard.collectAsStateWithLifecycle()
    val rates by model.fiatRates.collectAsStateWithLifecycle()
    // nowEpochSeconds is read during composition, so relative times in the rows refresh only when this
    // wrapper recomposes. remember(model) keeps one dismiss callback per model instead of a fresh
    // bound reference on every pass.
    HomeScreen(
        state = HomeUiState(
            engineState = engineState,
            balances = balances,
            history = history,
            lastEventText = lastEventText,
            deadChannelIds = deadCount,
            showSetupDoneCard = showSetupDone,
            btcUnit = btcUnit,
            nowEpochSeconds = model.nowSeconds(),
            rates = rates,
            fiatCode = model.fiatCode(fiatCurrency),
        ),
        onReceive = onReceive,
        onSend = onSend,
        onOpenChannels = onOpenChannels,
        onRowTap = onRowTap,
        onDismissSetupCard = remember(model) { model::dismissSetupCard },
    )
}

/**
 * Stateless presenter: renders a [HomeUiState]. The Activity list is a
 * [LazyColumn] keyed by [Payment.key].
 */
@Composable
fun HomeScreen(
    state: HomeUiState,
    onReceive: () -> Unit = {},
    onSend: () -> Unit = {},
    onOpenChannels: () -> Unit = {},
    onRowTap: (Payment) -> Unit = {},
    onDismissSetupCard: () -> Unit = {},
) {
    // spacedBy puts 24dp between each pair of children that are actually emitted, so the notice,
    // card and strip add spacing only when shown.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // The gold stater coin above the balance headline.
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.Center,
        ) { CoinMedallion(Denomination.Stater) }
        // balanceDisplay turns engine state, balances, unit choice and fiat rates into either a
        // Known or an Unknown display, and BalanceHeadline branches on that subtype.
        val display = balanceDisplay(
            state = state.engineState,
            balances = state.balances,
            btcUnit = state.btcUnit,
            rates = state.rates,
            fiatCode = state.fiatCode,
        )
        BalanceHeadline(display, onOpenChannels)
        // One receive/send pair: side by side while they fit, stacked
        // otherwise. Both doors share the engine gate.
        MoneyDoors(actionsEnabled(state.engineState), onReceive, onSend)
        // Dead channels still holding the user's coins; tapping opens Channels.
        if (state.deadChannelIds.isNotEmpty()) {
            // Only the count reaches the notice; deadLaneTitle turns it into the title text, and
            // this branch is skipped for an empty collection.
            DeadLaneNotice(state.deadChannelIds.size, onOpenChannels)
        }
        // Recent activity, keyed by Payment.key so each row keeps its identity.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // LazyColumn requires keys to be unique within the list, so two history entries with
            // the same key make it fail. Each row's display is recomputed from the payment, unit,
            // clock and rates on every composition of this item.
            items(state.history, key = { it.key }) { payment ->
                ActivityRow(
                    display = activityRowDisplay(payment, state.btcUnit, state.nowEpochSeconds, rates = state.rates, fiatCode = state.fiatCode),
                    onTap = { onRowTap(payment) },
                )
            }
        }
        // The dismissible setup-done card.
        if (state.showSetupDoneCard) SetupDoneCard(onDismissSetupCard)
        // The most recent event text, shown below the list.
        state.lastEventText?.let { CanvasStrip(it) }
    }
}

/**
 * Gutter and padding pairs for the two side-by-side tiers: 16dp gutter with 24dp padding when
 * roomy, 8dp with 8dp when tight. The stacked tier reuses the tight padding and the roomy gutter
 * as vertical spacing.
 */
private val DOOR_GUTTER = 16.dp
private val DOOR_PAD_ROOMY = 24.dp
private val DOOR_PAD_TIGHT = 8.dp
private val DOOR_GUTTER_TIGHT = 8.dp

/**
 * The Money Doors — one receive/send pair. Side by side while the widest label
 * fits, stacked otherwise. The `↓`/`↑` glyphs mark the direction either way.
 */
@Composable
private fun MoneyDoors(enabled: Boolean, onReceive: () -> Unit, onSend: () -> Unit) {
    // Glyph + word: ↓ in, ↑ out.
    val receiveText = "\u2193  " + stringResource(R.string.home_receive)
    // These exact strings, glyph and two spaces included, are both measured below and rendered in
    // the buttons, so the fit test matches what is drawn.
    val sendText = "\u2191  " + stringResource(R.string.home_send)
    // Measures the labels against the available width before choosing a layout.
    val measurer = rememberTextMeasurer()
    // labelLarge is the text style Material 3 buttons give their content, so the measured width
    // matches the rendered label.
    val style = MaterialTheme.typography.labelLarge
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
    ) {
        // Despite its name, paddingPx holds the wider of the two single-line label widths,
        // converted from pixels to Dp with the current density so it can be compared with
        // maxWidth.
        val paddingPx = with(LocalDensity.current) {
            maxOf(
                measurer.measure(text = receiveText, style = style, maxLines = 1).size.width,
                measurer.measure(text = sendText, style = style, maxLines = 1).size.width,
            ).toDp()
        }

        // Three tiers: side by side with roomy gutter and padding, side by side
        // with tight gutter and padding, and stacked as the last resort.
        fun roomAt(gutter: Dp, pad: Dp): Dp =
            (this.maxWidth - gutter) / 2 - pad * 2 - 2.dp
        // Tiers are tried in order, so roomy wins whenever it fits. Example: on a 360dp screen
        // maxWidth is 328dp after the 16dp side padding. The roomy room is (328 − 16) / 2 − 48 − 2
        // = 106dp and the tight room is (328 − 8) / 2 − 16 − 2 = 142dp. A 120dp label therefore
        // gets SideBySideTight, and a 150dp label gets Stacked.
        val door = when {
            paddingPx <= roomAt(DOOR_GUTTER, DOOR_PAD_ROOMY) -> DoorFit.SideBySideRoomy
            paddingPx <= roomAt(DOOR_GUTTER_TIGHT, DOOR_PAD_TIGHT) -> DoorFit.SideBySideTight
            else -> DoorFit.Stacked
        }
        // In the roomy tier the label gets 8dp of extra vertical padding above and below, making
        // those buttons taller; the other tiers add none.
        val gap: Dp = if (door == DoorFit.SideBySideRoomy) 8.dp else 0.dp

        // The horizontal padding here is the same pad used in roomAt for the chosen tier, so
        // changing a DOOR_PAD constant changes the fit test and the drawn button together.
        val padding = PaddingValues(
            horizontal = if (door == DoorFit.SideBySideRoomy) DOOR_PAD_ROOMY else DOOR_PAD_TIGHT,
            vertical = 8.dp,
        )

        // Both local composables capture enabled, padding, gap and the label text, so the row and
        // column layouts draw identical buttons and differ only in the modifier passed in. Receive
        // is a filled Button; Send is outlined.
        @Composable
        fun Receive(modifier: Modifier) {
            Button(onReceive, modifier, enabled = enabled, contentPadding = padding) {
                Text(text = receiveText, modifier = Modifier.padding(vertical = gap))
            }
        }

        @Composable
        fun Send(modifier: Modifier) {
            OutlinedButton(onSend, modifier, enabled = enabled, contentPadding = padding) {
                Text(text = sendText, modifier = Modifier.padding(vertical = gap))
            }
        }

        // When stacked, each button takes the full width, with DOOR_GUTTER as the vertical gap
        // between them.
        if (door == DoorFit.Stacked) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(DOOR_GUTTER),
            ) {
                Receive(Modifier.fillMaxWidth())
                Send(Modifier.fillMaxWidth())
            }
        } else {
            // Each button gets weight(1f), so the width left after the gutter is split evenly.
            // This mirrors the (maxWidth − gutter) / 2 term in roomAt.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(if (door == DoorFit.SideBySideRoomy) DOOR_GUTTER else DOOR_GUTTER_TIGHT),
                verticalAlignment = Alignment.Top,
            ) {
                Receive(Modifier.weight(1f))
                Send(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Centres the balance block. Known shows the headline, an optional fiat line and a non-empty state
 * line; Unknown shows the headline and an explanatory sentence.
 */
@Composable
private fun BalanceHeadline(display: BalanceDisplay, onOpenChannels: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        when (display) {
            is BalanceDisplay.Known -> {
                Text(
                    text = display.headline,
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.SemiBold,
                )
                // Fiat whisper, only when present.
                display.fiatWhisper?.let { whisper ->
                    Text(
                        text = whisper,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // An empty state line draws nothing and so has no tap target. When shown, it is
                // clickable only if channelsDoor is set, and it turns to the error colour when
                // stateLineIsError.
                if (display.stateLine.isNotEmpty()) {
                    Text(
                        text = display.stateLine,
                        style = MaterialTheme.typography.bodySmall,
                        color = if (display.stateLineIsError) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        // Tapping the state line opens Channels when it is a channels door.
                        modifier = if (display.channelsDoor) {
                            Modifier.clickable(onClick = onOpenChannels)
                        } else Modifier,
                    )
                }
            }
            is BalanceDisplay.Unknown -> {
                // The Unknown branch has no fiat line and no tap target. Its sentence is always
                // drawn, even if empty, and takes the error colour when sentenceIsError.
                Text(
                    text = display.headline,
                    style = MaterialTheme.typography.displaySmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = display.sentence,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (display.sentenceIsError) MaterialTheme.colorScheme.error
                    else MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** One recent-activity row. */
@Composable
internal fun ActivityRow(display: ActivityRowDisplay, onTap: () -> Unit) {
    // Modifier order matters here: clickable comes before the padding, so the 16dp and 10dp
    // margins are part of the tap area. Dimmed rows are drawn at 40% opacity but remain tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onTap)
            .alpha(if (display.dimmed) 0.4f else 1f)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The arrow follows inbound: a down arrow tinted ArrivedGreen for inbound payments, an up
        // arrow in onSurface otherwise.
        Text(
            text = if (display.inbound) "↓" else "↑",
            style = MaterialTheme.typography.titleMedium,
            color = if (display.inbound) ArrivedGreen else MaterialTheme.colorScheme.onSurface,
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the title column all the width left after the arrow and spacer, which
        // pushes the amount column to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = display.title,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = display.subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The amount column appears only when the row has an amount; its
        // colour follows the amount tone.
        val amount = display.amount
        // With a null amount the row ends after the title column; the fiat text is then never
        // shown either, since it sits inside this branch.
        if (amount != null) {
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = amount,
                    style = MaterialTheme.typography.bodyLarge,
                    color = when (display.amountTone) {
                        // Used as a value, this when must cover every AmountTone, so adding a tone
                        // does not compile until it gets a colour here.
                        AmountTone.Arrived -> ArrivedGreen
                        AmountTone.Neutral -> MaterialTheme.colorScheme.onSurface
                        AmountTone.Muted -> MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
                // Fiat beside the amount, when present.
                display.fiat?.let { fiat ->
                    Text(
                        text = fiat,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/** Notice for dead channels; tapping opens Channels. */
@Composable
private fun DeadLaneNotice(count: Int, onTap: () -> Unit) {
    // The outer 16dp padding sits outside both the tinted rounded background and the click area,
    // and the inner 10dp padding sits inside them, so the tap target matches the visible box.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .background(NoticeOrange.copy(alpha = 0.12f), RoundedCornerShape(10.dp))
            .clickable(onClick = onTap)
            .padding(10.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Leading glyph in the notice colour, aligned to the top of the two-line text column.
        Text("\u263E", color = NoticeOrange, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = deadLaneTitle(count),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall,
            )
            // This body text is a fixed English literal, unlike the button labels, which come from
            // string resources.
            Text(
                text = "The other side has been offline a long time. Your sats can walk home \u2014 review and close.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Trailing glyph in the muted colour; the whole row, not this glyph, handles the tap.
        Text("\u203A", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** The dismissible setup-done card. */
@Composable
private fun SetupDoneCard(onDismiss: () -> Unit) {
    // Uses the same padding and background layering as the dead-channel notice but with no
    // row-level click handler. Only the dismiss glyph responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .background(ArrivedGreen.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text("\u2713", color = ArrivedGreen, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text(
                text = "Your channel is open",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(
                text = "That was the setup \u2014 your wallet now has a road on the lightning network.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Tapping this glyph only calls onDismiss. The card disappears once showSetupDoneCard
        // turns false in the state passed back into the presenter.
        Text(
            text = "\u2715",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.clickable(onClick = onDismiss),
        )
    }
}

/** A quiet strip showing the latest event text. */
@Composable
private fun CanvasStrip(text: String) {
    // The outer horizontal padding is applied before the background and the inner padding after
    // it, so a 16dp margin surrounds a rounded tinted strip with 12dp and 10dp of inner space.
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .background(
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                RoundedCornerShape(12.dp),
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
    )
}

/**
 * ArrivedGreen is shared by inbound arrows, arrived amounts and the setup card; NoticeOrange tints
 * the dead-channel notice.
 */
private val ArrivedGreen = Color(0xFF1E8E3E)
private val NoticeOrange = Color(0xFFE8710A)
