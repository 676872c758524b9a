package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiHekteDisclosure
import com.pelriren.money.TaiRoute
import com.pelriren.wallet.ui.tai.wallet.WalletCalendar
import com.pelriren.wallet.ui.tai.wallet.WalletCapability
import com.pelriren.wallet.ui.tai.wallet.WalletEngine
import com.pelriren.wallet.ui.tai.wallet.WalletLaneModel
import com.pelriren.wallet.ui.tai.wallet.WalletLedgerSeal
import com.pelriren.wallet.ui.tai.wallet.WalletLedgerView
import com.pelriren.wallet.ui.tai.wallet.WalletProjections
import com.pelriren.wallet.ui.tai.wallet.WalletSealList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class TaiChatModel(
    private val scope: CoroutineScope,
    private val linkStore: TaiCompanionLinkStore,
    /** The wallet-lane toggle read when a send's capability is frozen. */
    private val walletLane: WalletLaneModel,
    /** Local ledger reads the wallet reconciliation is built against. */
    private val walletLedger: suspend () -> WalletLedgerView,
    /** The calendar handed to the wallet engine when a result is recorded. */
    private val walletCalendar: () -> WalletCalendar,
) {

    /** Bumped when the link changes; a reply from an older generation is discarded. */
    private var generation = 0

    private val _turns = MutableStateFlow<List<TaiTurn>>(emptyList())

    private val _input = MutableStateFlow("")

    private val _awaitingReply = MutableStateFlow(false)

    private val _provisional = MutableStateFlow<String?>(null)

    /** Current link state. */
    val link: StateFlow<TaiCompanionLink> = linkStore.changes()
        .stateIn(scope, SharingStarted.Eagerly, linkStore.linkState())

    /** The most recent road verdict observed, minted with the companion key it was seen under. */
    private val _roadMark = MutableStateFlow<TaiRoadMark?>(null)

    /** Locally held wallet ledger seals, one per answered turn that carried a cost. */
    private val _ledgerSeals = MutableStateFlow<List<WalletLedgerSeal>>(emptyList())

    private val _preferredRoute = MutableStateFlow<String?>(null)

    private val _preferredMarketModel = MutableStateFlow<String?>(null)

    private class PendingTurn(
        val text: String,
        val system: String?,
        val history: List<TaiWireTurn>,
        /** The link generation at collect time — a stale finish MUST NOT append. */
        val generation: Int,
        /** The wallet-lane snapshot, frozen when the input was taken. */
        val walletCapability: WalletCapability?,
    )

    /** Phase one (synchronous): validate the input, commit the human turn, lock the wire,
     *  freeze the wallet snapshot. No suspension point → effectively atomic, so a double
     *  tap cannot send twice. */
    private fun takeInput(): PendingTurn? {
        val text = _input.value.trim()
        // Whitespace-only input, or input while a reply is still awaited, sends nothing and leaves
        // the input field as it was.
        if (text.isEmpty() || _awaitingReply.value) return null
        // The flag is raised before any other step, so a second call in the same frame sees it and
        // returns null.
        _awaitingReply.value = true
        _input.value = ""
        // The wire history is taken before the user turn is appended, so it excludes the text
        // being sent, which travels separately as the pending text.
        val wire = TaiCompanionWire.wireHistory(_turns.value)
        append(TaiRole.USER, text, null)
        return PendingTurn(
            text,
            TaiCompanionWire.systemPrompt(emptyList()),
            wire,
            generation,
            WalletCapability.toSend(linkStore.current()?.walletLaneContract, walletLane.enabled.value),
        )
    }

    /** The awaiting flag and provisional line release on every exit path, as long as the
     *  link generation has not moved since the input was taken. */
    private suspend fun deliver(pending: PendingTurn) {
        try {
            val resolved = replyFor(pending)
            // A reply from an older link generation is dropped before anything is appended or
            // sealed; the finally block skips its release for the same reason.
            if (pending.generation != generation) return // link flipped mid-flight; discard
            _provisional.value = null
            val appendedTurn = append(
                TaiRole.TAI,
                resolved.text,
                resolved.route,
                resolved.pickNote,
                resolved.search,
                resolved.webSearches,
                resolved.cost,
                resolved.wallet,
                model = resolved.model,
            )
            // A turn that carried a cost is sealed into the local ledger, capped.
            val turnCost = resolved.cost
            // A null or empty cost produces no seal, so only turns that actually carried a cost
            // enter the ledger.
            if (turnCost != null && !turnCost.isEmpty()) {
                val sealed = WalletLedgerSeal(
                    appendedTurn.id,
                    appendedTurn.unixTime,
                    appendedTurn.route,
                    turnCost,
                )
                // The cap is applied on every add, so the list stays bounded however many costed
                // turns are answered.
                _ledgerSeals.value = cappedSeals(_ledgerSeals.value + sealed)
            }
        } finally {
            // When the generation has moved, the awaiting flag and provisional line are left
            // untouched, so a stale finish cannot unlock input for a newer link's turn.
            if (pending.generation == generation) {
                _awaitingReply.value = false
                _provisional.value = null
            }
        }
    }

    /**
     * Phase two (suspendable): sends the pending turn to the companion and maps every
     * outcome kind to the words stored as the answer.
     */
    private suspend fun replyFor(pending: PendingTurn): Reply {
        // With no saved link, nothing is sent and no road mark is recorded.
        val link = linkStore.current() ?: return Reply(
            "I'm not connected yet — answers arrive once a companion is paired. " +
                "Your message is kept in memory, sealed on this phone.",
            route = "not-connected",
        )
        // A saved address that yields no session URL is refused before anything is sent.
        if (TaiEndpointLaw.bondUrl(link, "/v2/session") == null) {
            // Refused locally with the same route as a secure-store refusal, before any request
            // leaves the phone.
            return Reply(
                BAD_SAVED_ADDRESS_REPLY, route = "phone-refused",
            )
        }
        // Both gates are told whether the Hekte pick is armed and its consent holds.
        val preferRoute = TaiPickLaw.preferRouteToSend(
            link, _preferredRoute.value, hektePickArmed(link) && hekteConsentHolds(link),
        )
        // This gate gets the same armed-and-consent flag as the route gate, so the route and
        // market model sent always agree on whether the Hekte pick may apply.
        val marketModel = TaiPickLaw.marketModelToSend(
            link,
            _preferredRoute.value,
            _preferredMarketModel.value,
            hektePickArmed(link) && hekteConsentHolds(link),
        )
        val outcome = performTurn(pending, link, preferRoute, marketModel)
        // The road mark records the verdict of any outcome that has one, with the
        // companion key it ran under.
        roadVerdictOf(outcome)?.let { _roadMark.value = TaiRoadMark(link.companionStaticPub, it) }

        // Every outcome kind maps to a reply, so the caller always has text to append even when
        // the turn failed.
        val answer = when (outcome) {
            is TaiTurnOutcome.Exhausted -> {
                // The Mac's echoed generation is checked even on a failed turn.
                refreshOnGenerationMismatch(link, outcome.contractGeneration)
                // Attempts are reported only for exhausted and answered outcomes; timeouts, bad
                // replies and refusals never reach the welcome allowance.
                TaiWelcomeAllowance.observe(outcome.attempts)
                val note = TaiPickCopy.exhaustedNote(preferRoute, outcome.pick)
                Reply(
                    TaiFailureCopy.text(outcome.attempts),
                    route = "routes-exhausted",
                    pickNote = note,
                )
            }
            is TaiTurnOutcome.TimedOut -> {
                // Launched on the model's scope so the timeout reply is returned without waiting
                // for the refresh.
                scope.launch { refreshBond() } // refresh the bond in the background
                Reply(
                    TaiFailureCopy.timedOutText(outcome.waitedSecs, outcome.declaredBudgetSecs),
                    route = "companion-no-answer",
                )
            }
            is TaiTurnOutcome.BadReply -> {
                // The outside-contract case means something other than the companion answered, so
                // the copy points at the network rather than at versions.
                val honest = if (outcome.outsideContract)
                    "Something answered at your companion's address, but it wasn't your " +
                        "companion speaking this app's wire — a proxy, a sign-in page on " +
                        "this network, a Mac still starting up, or a companion too old " +
                        "for this app. Nothing was accepted or refused; try again in a " +
                        "moment. Your message is kept."
                else
                    "Your companion answered, but not in a shape I could trust — it may " +
                        "be running a version this app doesn't understand. Updating the " +
                        "companion on your Mac, or this app, usually clears it. Your " +
                        "message is kept."
                Reply(
                    honest,
                    route = "companion-bad-reply",
                )
            }
            is TaiTurnOutcome.Unreachable -> {
                // As with a timeout, the refresh runs in the background; a refused bond gets no
                // refresh, since its reply asks the user to pair again.
                scope.launch { refreshBond() } // refresh the bond in the background
                Reply(
                    // A clock-skew sentence, when there is one, replaces the transport copy.
                    TaiRelayLaw.skewSentence(link)
                        ?: ("I couldn't reach your companion — check that it's running " +
                            "and that this phone can see its network. Your message is " +
                            "kept."),
                    route = "companion-unreachable",
                )
            }
            is TaiTurnOutcome.BondRefused -> Reply(
                "Your Mac didn't accept this phone — it no longer holds the pairing, or " +
                    "it was set up again. Forget the companion here, then pair again " +
                    "from the Companion door — I'll pick up where we left off. Your " +
                    "message is kept.",
                route = "companion-bond-refused",
            )
            is TaiTurnOutcome.PhoneRefused -> Reply(
                "I couldn't send that: this phone's secure store refused the message, so " +
                    "nothing left the device. If your screen lock or fingerprint changed " +
                    "recently, pair with your Mac again. Your message is kept.",
                route = "phone-refused",
            )
            is TaiTurnOutcome.Answered -> {
                // The Mac's echoed generation is compared with the stored one.
                refreshOnGenerationMismatch(link, outcome.contractGeneration)
                // A wallet answer on a market-derived route is refused whole; otherwise it
                // is recorded against the local ledger and seals.
                val walletElement = outcome.wallet
                val wallet = if (walletElement == null) {
                    null
                } else if (TaiRoute.isMarketDerived(outcome.route)) {
                    WalletEngine.refusedWhole(walletElement)
                } else {
                    // The ledger is read only when a wallet element arrived on a route that is not
                    // market-derived; refused or absent wallet answers never touch it.
                    val ledger = walletLedger()
                    val reconciliation = WalletProjections.tables(
                        WalletSealList(_ledgerSeals.value),
                        ledger,
                    )
                    // The capability was frozen at input time, so toggling the wallet lane while
                    // the turn is in flight does not change how this answer is recorded.
                    WalletEngine.record(
                        walletElement,
                        pending.text,
                        outcome.text,
                        reconciliation,
                        pending.walletCapability != null,
                        ledger.historyIsComplete(),
                        walletCalendar(),
                    )
                }
                // The model id crosses only on a market-derived route, through the sanitize gate.
                val model = if (TaiRoute.isMarketDerived(outcome.route)) TaiHekteDisclosure.sanitize(outcome.model) else null
                // The model stays null off market-derived routes, so the stored turn never carries
                // a model id there.
                TaiWelcomeAllowance.observe(outcome.attempts)
                Reply(outcome.text, outcome.route, TaiPickCopy.answeredNote(preferRoute, outcome.route, outcome.attempts, outcome.pick, marketModel, model),
                    search = outcome.search, webSearches = outcome.webSearches,
                    cost = TaiWelcomeFoot.stamped(outcome.cost, outcome.route, outcome.text),
                    wallet = wallet,
                    model = model)
            }
        }
        return answer
    }
}
