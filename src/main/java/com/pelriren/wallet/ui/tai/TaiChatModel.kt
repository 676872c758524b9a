package com.pelriren.wallet.ui.tai

import com.pelriren.wallet.ui.tai.wallet.HireLaneStore
import com.pelriren.wallet.ui.tai.wallet.WalletCalendar
import com.pelriren.wallet.ui.tai.wallet.WalletLaneModel
import com.pelriren.wallet.ui.tai.wallet.WalletLedgerSeal
import com.pelriren.wallet.ui.tai.wallet.WalletLedgerView
import com.pelriren.wallet.ui.tai.wallet.WalletMomentSession
import java.util.ArrayList
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * State holder for the chat screen. Every collaborator except the client, link store, scope and
 * dig-deeper poll interval defaults to null or a built-in value. The default clock truncates
 * milliseconds to whole seconds, so 12_999 ms reads as 12. Clocks and id factories can be swapped
 * to fix time and ids.
 */
class TaiChatModel(
    private val client: TaiCompanionClient,
    private val linkStore: TaiCompanionLinkStore,
    internal val scope: CoroutineScope,
    private val walletLane: WalletLaneModel? = null,
    private val momentSession: WalletMomentSession? = null,
    private val walletCalendar: () -> WalletCalendar = { WalletCalendar.standard() },
    private val walletLedger: (suspend () -> WalletLedgerView)? = null,
    private val hireLane: HireLaneStore? = null,
    private val envelopeGate: EnvelopeGate? = null,
    internal val digDeeperStore: DigDeeperStore? = null,
    digDeeperPollEverySeconds: Long,
    private val disputeSource: DisputeTapSource? = null,
    private val disputeFiler: DisputeTapFiler? = null,
    internal val disputeStore: DisputeTapStore? = null,
    private val transcript: TaiTranscriptStore? = null,
    private val conversationIdFactory: () -> String = { UUID.randomUUID().toString() },
    internal val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000 },
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
) {
    // Each state is kept in a private mutable flow and exposed as a read-only StateFlow, so the
    // public type gives callers no setter.
    private val _turns = MutableStateFlow<List<TaiTurn>>(emptyList())
    val turns: StateFlow<List<TaiTurn>> = _turns

    private val _input = MutableStateFlow("")
    val input: StateFlow<String> = _input

    private val _awaitingReply = MutableStateFlow(false)
    val awaitingReply: StateFlow<Boolean> = _awaitingReply

    private val _provisional = MutableStateFlow("")
    val provisional: StateFlow<String> = _provisional

    // This passes through the store's own flow rather than holding a separate copy, so link
    // changes show here without any forwarding.
    val link: StateFlow<TaiCompanionLink> = linkStore.link

    private val _roadMark = MutableStateFlow<TaiRoadMark>(TaiRoadMark.None)
    val roadMark: StateFlow<TaiRoadMark> = _roadMark

    private val _ledgerSeals = MutableStateFlow<List<WalletLedgerSeal>>(emptyList())
    val ledgerSeals: StateFlow<List<WalletLedgerSeal>> = _ledgerSeals

    private val _walletMomentOffered = MutableStateFlow(false)
    val walletMomentOffered: StateFlow<Boolean> = _walletMomentOffered
    private var momentEnableInFlight = false

    private var digDeeperPoll: Job? = null
    private var digDeeperHealed = false

    internal var digDeeperAskedTorn = false

    internal var digDeeperSawRecord = false

    // The poll interval never drops below one second.
    private val digDeeperPollSecs = digDeeperPollEverySeconds.coerceAtLeast(1L)

    // These flows are internal rather than private so code elsewhere in the module can set them
    // directly.
    internal val _digDeeperOffer = MutableStateFlow<DigDeeperOffer?>(null)
    val digDeeperOffer: StateFlow<DigDeeperOffer?> = _digDeeperOffer

    internal val _digDeeperStatus = MutableStateFlow<String?>(null)
    val digDeeperStatus: StateFlow<String?> = _digDeeperStatus

    private val _digDeeperConfirming = MutableStateFlow(false)
    val digDeeperConfirming: StateFlow<Boolean> = _digDeeperConfirming

    internal val _digDeeperPending = MutableStateFlow<DigDeeperPending?>(null)
    val digDeeperPending: StateFlow<DigDeeperPending?> = _digDeeperPending

    internal val _marketAlive = MutableStateFlow(false)
    val marketAlive: StateFlow<Boolean> = _marketAlive

    internal val _hekteMomentOffered = MutableStateFlow(false)
    val hekteMomentOffered: StateFlow<Boolean> = _hekteMomentOffered

    internal val _hekteMomentBudgetSat = MutableStateFlow<Long?>(null)
    val hekteMomentBudgetSat: StateFlow<Long?> = _hekteMomentBudgetSat

    private var hekteConsentedBudgetSat: Long? = null

    // This is a plain mutable set, not a flow, so changing it emits nothing to collectors.
    internal val escalatedTurnIds: MutableSet<String> = mutableSetOf()

    private val _disputeOffer = MutableStateFlow<DisputeTapOffer?>(null)
    val disputeOffer: StateFlow<DisputeTapOffer?> = _disputeOffer

    internal val _disputeStatus = MutableStateFlow<String?>(null)
    val disputeStatus: StateFlow<String?> = _disputeStatus

    private val _disputeConfirming = MutableStateFlow(false)
    val disputeConfirming: StateFlow<Boolean> = _disputeConfirming

    private val _disputeFiled = MutableStateFlow(false)
    val disputeFiled: StateFlow<Boolean> = _disputeFiled

    internal val tappedTurnIds: MutableSet<String> = mutableSetOf()
    // The set and the flow are separate objects; changing the set does not update the flow.
    internal val _disputeTapped = MutableStateFlow<Set<String>>(emptySet())
    internal val _disputePending = MutableStateFlow<DisputeTapPending?>(null)

    private val _disputeTappable = MutableStateFlow<Set<String>>(emptySet())
    val disputeTappable: StateFlow<Set<String>> = _disputeTappable

    internal var disputeBookTorn = false
    internal var disputeExpiry: Job? = null
    internal var disputeOwner = 0
    internal var disputeWindowWake: Job? = null
    private var disputeWindowWakeAt: Long? = null
    internal var disputeWindowWokeFor: Long? = null

    // The first conversation id is drawn once, when the model is constructed, so each new instance
    // starts its own conversation.
    private val _conversationId = MutableStateFlow(conversationIdFactory())
    val conversationId: StateFlow<String> = _conversationId

    private val _transcriptRefusal = MutableStateFlow<String?>(null)
    val transcriptRefusal: StateFlow<String?> = _transcriptRefusal

    private val _transcriptLoading = MutableStateFlow(false)
    val transcriptLoading: StateFlow<Boolean> = _transcriptLoading

    // Turns waiting to be written to the transcript, each with its conversation id.
    private val transcriptBacklog = ArrayList<Pair<TaiTurn, String>>()
    private var transcriptBurn: Deferred<TaiTranscriptRefusal>? = null
    private var transcriptRestored = false
    internal var transcriptRestore: Job? = null

    internal val _preferredRoute = MutableStateFlow<String?>(null)
    val preferredRoute: StateFlow<String?> = _preferredRoute

    internal val _preferredMarketModel = MutableStateFlow<String?>(null)
    val preferredMarketModel: StateFlow<String?> = _preferredMarketModel

    private var pickStore: TaiRoutePickStore? = null
    private var pickCollect: Job? = null
    private var pinCollect: Job? = null

    private var generation = 0
    private var statusRefreshInFlight = false

    companion object {
        const val BAD_REPLY_REPLY = "Your companion answered, but not in a shape I could trust \u2014 it may be running a version this app doesn't understand. Updating the companion on your Mac, or this app, usually clears it. Your message is kept."
        const val BOND_REFUSED_REPLY = "Your Mac didn't accept this phone \u2014 it no longer holds the pairing, or it was set up again. Forget the companion here, then pair again from the Companion door \u2014 I'll pick up where we left off. Your message is kept."
        /**
         * This is the cap used by cappedSeals.
         */
        const val MAX_LEDGER_SEALS = 4096
        const val NOT_CONNECTED_REPLY = "I'm not connected yet \u2014 answers arrive once a companion is paired. Your message is kept in memory, sealed on this phone."
        const val NOT_THE_COMPANION_REPLY = "Something answered at your companion's address, but it wasn't your companion speaking this app's wire \u2014 a proxy, a sign-in page on this network, a Mac still starting up, or a companion too old for this app. Nothing was accepted or refused; try again in a moment. Your message is kept."
        const val PHONE_REFUSED_REPLY = "I couldn't send that: this phone's secure store refused the message, so nothing left the device. If your screen lock or fingerprint changed recently, pair with your Mac again. Your message is kept."
        const val UNREACHABLE_REPLY = "I couldn't reach your companion \u2014 check that it's running and that this phone can see its network. Your message is kept."

        val BAD_SAVED_ADDRESS_REPLY: String = "I couldn't send that \u2014 this companion's saved address doesn't look usable \u2014 forget the companion and pair it again. Nothing left the device. Your message is kept."

        /** Keeps only the newest [MAX_LEDGER_SEALS] seals. */
        internal fun cappedSeals(seals: List<WalletLedgerSeal>): List<WalletLedgerSeal> {
            // At or under the cap the input list is returned as is, with no copy.
            if (seals.size <= MAX_LEDGER_SEALS) {
                return seals
            }
            // takeLast keeps the tail of the list. With 5000 seals, the first 904 are dropped and
            // 4096 remain.
            return seals.takeLast(MAX_LEDGER_SEALS)
        }
    }
}
