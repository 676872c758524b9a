/*
 * Hosts all tai pages behind one saveable screen value, and navigation happens only through
 * callbacks that set that value. While the gate reports tai as off, only the opt-in gate is shown.
 * Turning tai on opens setup when there is no link yet, or the chat otherwise. A back handler,
 * active anywhere but the chat, sends privacy to setup, the envelope to pairing and every other
 * page to the chat. The setup model is remembered per pairing model and runs its work in this
 * composition's coroutine scope.
 */
package com.pelriren.wallet.ui.tai

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelriren.wallet.ui.settings.LegalDoc
import com.pelriren.wallet.ui.settings.LegalDocScreen
import com.pelriren.wallet.ui.tai.ComposableSingletonsTaiScreens as Labels
import com.pelriren.wallet.ui.tai.wallet.TaiLedgerModel
import com.pelriren.wallet.ui.tai.wallet.TaiLedgerScreen
import com.pelriren.wallet.ui.tai.wallet.WalletLaneModel
import com.pelriren.wallet.ui.tai.worker.TaiEnvelopeScreen
import com.pelriren.wallet.ui.tai.worker.WorkerSurface

/** The worker screens' arrived green and notice orange. */
internal val pairedGreen = Color(0xFF1E8E3E)
internal val noticeOrange = Color(0xFFE8710A)

/**
 * The Tai tab: the opt-in gate while tai is off, otherwise the chat and the pages it opens
 * ([TaiScreen]). The hosted setup runs on a [TaiTurnOnModel] over [pairing].
 */
@Composable
fun TaiTab(
    gate: TaiGateModel,
    chat: TaiChatModel,
    pairing: CompanionPairingModel,
    memory: TaiMemoryModel,
    walletLane: WalletLaneModel,
    ledger: TaiLedgerModel,
    workerSurface: WorkerSurface,
) {
    val enabled by gate.enabled.collectAsStateWithLifecycle()
    val link by chat.link.collectAsStateWithLifecycle()
    // This scope is cancelled when the tab leaves composition, which ends any setup work still
    // running in it.
    val setupScope = rememberCoroutineScope()
    // It is rebuilt only when a different pairing model arrives; on recomposition the same setup
    // model and its scope are kept.
    val turnOn = remember(pairing) { TaiTurnOnModel(pairing, setupScope) }
    // rememberSaveable keeps the current page across activity recreation, since an enum value can
    // be stored in the saved state.
    var screen by rememberSaveable { mutableStateOf(TaiScreen.CHAT) }
    // The early return means nothing below is composed while tai is off, while screen keeps
    // whatever value it last had.
    if (!enabled) {
        TaiGateScreen {
            gate.turnOn()
            // The link used here is the one read in this composition, so a tap with no companion
            // yet lands on setup.
            screen = if (link == null) TaiScreen.SETUP else TaiScreen.CHAT
        }
        return
    }
    val toChat = { screen = TaiScreen.CHAT }
    // Privacy is opened from the setup's consent and the envelope from the companion page; each
    // steps back there, every other page to the chat.
    val back = {
        screen = when (screen) {
            TaiScreen.PRIVACY -> TaiScreen.SETUP
            TaiScreen.ENVELOPE -> TaiScreen.PAIRING
            else -> TaiScreen.CHAT
        }
    }
    // The handler is disabled on the chat, so a system back there falls through to whatever
    // handles back outside the tab.
    BackHandler(screen != TaiScreen.CHAT, back)
    when (screen) {
        TaiScreen.CHAT -> TaiChatScreen(
            chat,
            onBack = null,
            onOpenPairing = { screen = TaiScreen.PAIRING },
            onMemory = { screen = TaiScreen.MEMORY },
            onLedger = { screen = TaiScreen.LEDGER },
            onOpenRoutePick = { screen = TaiScreen.PICKER },
            onOpenSetup = { screen = TaiScreen.SETUP },
            memory = memory,
            walletLane = walletLane,
        )
        TaiScreen.PAIRING -> TaiPairingScreen(
            pairing,
            onBack = toChat,
            onOpenTai = toChat,
            walletLane = walletLane,
            workerSurface = workerSurface,
            onOpenEnvelope = { screen = TaiScreen.ENVELOPE },
        )
        // Turning tai off from memory makes enabled false, so the next composition shows the gate.
        TaiScreen.MEMORY -> TaiMemoryScreen(memory, onBack = toChat, onChat = toChat, onTurnOff = gate::turnOff)
        TaiScreen.PICKER -> TaiRoutePickScreen(chat, onBack = toChat)
        TaiScreen.LEDGER -> TaiLedgerScreen(ledger, onBack = toChat)
        // Unlike the other pages, the envelope is given back rather than toChat, so it returns to
        // the companion page.
        TaiScreen.ENVELOPE -> TaiEnvelopeScreen(workerSurface.envelope, onBack = back)
        // Both the own-Mac and earning choices lead to the companion page.
        TaiScreen.SETUP -> TaiTurnOnScreen(
            turnOn,
            onBack = toChat,
            onOwnMac = { screen = TaiScreen.PAIRING },
            onStartChatting = toChat,
            onSetUpEarning = { screen = TaiScreen.PAIRING },
            onOpenPrivacy = { screen = TaiScreen.PRIVACY },
        )
        // Its back button uses back, which returns from privacy to setup.
        TaiScreen.PRIVACY -> Column {
            TextButton(onClick = back, content = Labels.privacyBackLabel)
            LegalDocScreen(LegalDoc.Privacy)
        }
    }
}

/** The opt-in gate: tai's promises in [TaiGateCopy.ORDERED] order, then the switch. */
@Composable
fun TaiGateScreen(onTurnOn: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The points come from one prebuilt content lambda, laid out with the same 20 dp spacing
        // as the outer column.
        Column(verticalArrangement = Arrangement.spacedBy(20.dp), content = Labels.gatePoints)
        Button(onClick = onTurnOn, modifier = Modifier.fillMaxWidth(), content = Labels.turnOnTaiLabel)
    }
}

/** One promise of the gate. */
@Composable
fun GatePoint(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium)
}
