package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiRoute
import com.pelriren.wallet.ui.tai.wallet.HireLaneStore
import com.pelriren.wallet.ui.tai.wallet.WalletLedgerSeal
import com.pelriren.wallet.ui.tai.worker.WorkerSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class TaiChatModel(
    private val client: TaiCompanionClient,
    private val linkStore: TaiCompanionLinkStore,
    private val nowEpochSeconds: () -> Long,
    private val hireLane: HireLaneStore,
    private val digDeeperStore: DigDeeperStore,
    private val digDeeperPollSecs: Long,
) {
    private var generation = 0
    private val _turns = MutableStateFlow<List<TaiTurn>>(emptyList())
    private val _digDeeperStatus = MutableStateFlow<String?>(null)
    private val _digDeeperPending = MutableStateFlow<DigDeeperPending?>(null)

    /** Polls the companion for the result of one pending hire until it settles,
     *  its deadline passes, or the link or the chat generation changes.
     */
    private suspend fun pollDigDeeper(pending: DigDeeperPending) {
        // Snapshot of the chat generation for this poll. The local name shadows the field, so
        // every `this.generation` comparison below checks whether a newer generation has taken
        // over since the poll started.
        val generation = this.generation

        // Appends the answer (only while the chat is still on this generation),
        // then drops the in-memory marker and clears the stored one.
        suspend fun finish(text: String, route: String, status: String?, model: String? = null) {
            if (generation == this.generation) {
                run {
                    append(
                        role = TaiRole.TAI,
                        text = text,
                        route = route,
                        escalation = pending.escalation,
                        hiredModel = model,
                        status = status,
                    )
                }
                _digDeeperStatus.value = null
            }
            // The in-memory marker is dropped even when the generation moved on, so a stale poll
            // never leaves a hire marked as pending.
            _digDeeperPending.value = null
            try {
                digDeeperStore.clearPending()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                // Clearing the stored marker is best effort.
            }
        }

        while (true) {
            // Wall-clock cap: past the deadline the hire is given up.
            if (nowEpochSeconds() >= pending.deadlineTs) {
                finish(
                    "the deeper answer didn't arrive in time \u2014 no more money can move on it; your companion's ledger has the trail.",
                    "hire-lost",
                    null,
                    null,
                )
                return
            }
            // The hire belongs to the link it was placed against. One placed under a
            // link this phone no longer holds is not followed, and its stored marker clears.
            val staleLinkReason =
                "a hire was still out on a companion this phone no longer holds — it won't be followed here, and nothing more can move on it from this phone. That Mac's ledger has the trail."
            // Returns without clearing the stored marker or appending anything.
            if (generation != this.generation) return // a newer generation owns the chat now
            val link = linkStore.current()
            if (!pending.belongsTo(link)) {
                if (generation == this.generation) {
                    _digDeeperStatus.value = staleLinkReason
                }
                digDeeperStore.clearPending()
                return
            }
            // With no link the verdict is null, and a null verdict falls through to the
            // wait-and-retry branch.
            val verdict = link?.let {
                client.digDeeperResult(pending.escalation, it)
            }
            when (verdict) {
                is TaiDigDeeperWire.PollVerdict.Done -> {
                    // Read before `finish`, so the notice reflects whether hiring was switched off
                    // while the hire was out.
                    val manualEnded = !hireLane.hireArmed.value
                    // A hired answer whose route isn't market-derived is shown on the market route.
                    val earned = run {
                        verdict.hired != null && !TaiRoute.isMarketDerived(verdict.route)
                    }
                    // For example, a verdict with `hired` set and a route that `isMarketDerived`
                    // rejects is shown as "hekte:market". An unhired verdict keeps its own route.
                    val route = if (earned) "hekte:market" else verdict.route
                    finish(
                        verdict.text,
                        route,
                        TaiHiredCopy.note(verdict.fallback, verdict.hired),
                        verdict.hired?.model,
                    )
                    // This has to come after `finish`, because `finish` resets the status to null
                    // and would erase this notice.
                    if (manualEnded && generation == this.generation) {
                        _digDeeperStatus.value = "this answer was already paid for before hiring was switched off."
                    }
                    return
                }
                TaiDigDeeperWire.PollVerdict.Failed -> {
                    finish(
                        "I tried to dig deeper but couldn't \u2014 the market didn't take it and none of your answer routes could either. Nothing more will be spent on it.",
                        "routes-exhausted",
                        null,
                        null,
                    )
                    return
                }
                TaiDigDeeperWire.PollVerdict.Unknown -> {
                    // The companion no longer knows the hire: say so.
                    finish(
                        "I lost track of that hire — no more money can move on it, and " +
                            "your companion's ledger has the trail. Ask again if you like.",
                        "hire-lost",
                        null,
                        null,
                    )
                    return
                }
                // The Mac refused the follow-up: clear the stored marker and point
                // the user back to pairing.
                TaiDigDeeperWire.PollVerdict.Refused -> {
                    if (generation == this.generation) {
                        _digDeeperStatus.value =
                            "the hire can't be followed from this phone any more — your Mac " +
                                "didn't accept it. Pair again from the Companion door. No more " +
                                "money can move on it here, and that Mac's ledger has the trail."
                    }
                    digDeeperStore.clearPending()
                    return
                }
                // Still digging, or no verdict this poll: wait and poll again.
                TaiDigDeeperWire.PollVerdict.Digging, null ->
                    Unit
            }
            // Converts seconds to the milliseconds `delay` expects. For example, 5 becomes 5000
            // ms.
            delay(digDeeperPollSecs * 1000)
        }
    }

    companion object {
        /** Seal list cap; overflow trims from the oldest end. */
        private const val SEAL_MEMORY_CAP = 4096

        /**
         * Lists at or under the cap are returned as given. For example, 5000 seals keep the newest
         * 4096 and drop the oldest 904.
         */
        internal fun cappedSeals(seals: List<WalletLedgerSeal>): List<WalletLedgerSeal> =
            if (seals.size <= SEAL_MEMORY_CAP) seals else seals.takeLast(SEAL_MEMORY_CAP)
    }

    /** The text of the nearest user turn before the given turn, or null when
     *  the turn or such a user turn isn't there. */
    fun questionBefore(turnId: String): String? {
        val turns = _turns.value
        val idx = turns.indexOfFirst { it.id == turnId }
        if (idx < 0) return null
        // Walks backward from the turn just before the given one, so the nearest earlier user turn
        // wins.
        for (i in idx - 1 downTo 0) if (turns[i].role == TaiRole.USER) return turns[i].text
        return null
    }

    /** Asks the companion whether its worker is set up to buy from the market
     *  and records the answer; anything but a reply counts as no. */
    private suspend fun observeMarket(linkSnapshot: TaiCompanionLink) {
        val bough = when (
            val sealed = client.askSealed("/v1/worker/summary", "{}", linkSnapshot, replyCeilingSecs = 8)
        ) {
            is SealedOutcome.Reply -> WorkerSummary.parse(sealed.reply.body)?.buyerConfigured
            else -> null // no reply: treat as not configured
        }
        // A null result (no reply or an unparsed summary) and an explicit false are both recorded
        // as not configured.
        digDeeperStore.recordMarket(bough == true)
    }
}
