package com.pelriren.wallet.ui.tai.worker

import com.pelriren.money.MAX_SATS
import com.pelriren.money.isolatedChatSpan
import com.pelriren.wallet.ui.tai.SealedOutcome
import com.pelriren.wallet.ui.tai.TaiCompanionLink
import com.pelriren.wallet.ui.tai.TaiRoad
import com.pelriren.wallet.ui.tai.parseObject
import com.pelriren.wallet.ui.tai.string
import com.pelriren.wallet.ui.tai.wire.EnvelopeAuthority
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The worker surface's wire: the summary read, the payout push, and the rebind and
 * open-earning-channel ops asked of tai's companion, plus the plain sentences each outcome reads as.
 */
object WorkerWire {
    /**
     * Shown while the baseline is pending. spentHwForWire then reports the whole grant, so nothing
     * can be spent from the envelope.
     */
    const val BASELINE_PENDING_SENTENCE: String = "This envelope is set, but tai can't spend from it yet — this phone " +
        "hasn't heard what tai's Mac has already spent, and starting the allowance without that would either give " +
        "tai a second envelope or eat this one on old spending. It starts the moment the Mac answers."

    /** Ledger USD → envelope msat. */
    const val ENVELOPE_MSAT_PER_USD: Double = 1_000_000.0

    /** The summary read's reply wait. */
    const val SUMMARY_TIMEOUT_SECS: Long = 8

    /** The rebind ask's reply wait. */
    const val REBIND_TIMEOUT_SECS: Long = 8

    /** How old a summary may be and still back a freshly minted payout invoice. */
    const val MINT_FRESHNESS_WINDOW_SECS: Long = 60L

    const val SUMMARY_PATH = "/v1/worker/summary"

    /**
     * The summary ask sends an empty JSON object.
     */
    const val SUMMARY_BODY = "{}"

    /** The op name of the operator-confirmed payout rebind. */
    const val REBIND_PAYOUT_OP = "rebind-payout"

    /** The op name of the operator-confirmed earning-channel open. */
    const val OPEN_EARNING_CHANNEL_OP = "open-earning-channel"

    /** The payout route: this wallet pushes the invoice it minted to tai's companion here. */
    const val PAYOUT_PATH = "/v1/worker/payout-invoice"

    /**
     * earningOpenOpeningStalledSentence, earningOpenPendingStalledSentence and
     * earningOpenFailedSentence quote this label by name; keep them matching.
     */
    const val OPEN_ACTION: String = "Set up earning"

    const val REBIND_ACTION: String = "Rebind payout"

    /** The rebind button's label. */
    fun rebindActionLabel(): String = REBIND_ACTION

    /** The set-up-earning button's label. */
    fun setUpEarningActionLabel(): String = OPEN_ACTION

    /** Cap, in code points, on a sentence voiced by the Mac's node. */
    const val NODE_SENTENCE_MAX_CHARS: Int = 240

    /** The refusal code for a push whose fate the companion could not say. */
    const val OP_UNRESOLVED: String = "op_unresolved"

    /** The spend still to draw since the last draw, in msat; 0 for any non-finite or absurd input. */
    @Suppress("ReturnCount") // guards before the maths: a torn read and an absurd rate are not spends
    fun drawDeltaMsat(
        spentUsdTotal: Double,
        alreadyDrawnUsd: Double,
        msatPerUsd: Double = ENVELOPE_MSAT_PER_USD,
    ): Long {
        // NaN or infinite inputs, for instance from a torn read, must not turn into a draw, so
        // they yield 0 before any subtraction.
        if (!spentUsdTotal.isFinite() || !alreadyDrawnUsd.isFinite() || !msatPerUsd.isFinite()) return 0
        // A zero or negative rate would flip or cancel the sign of the delta, so it is rejected
        // here rather than producing a negative draw.
        if (spentUsdTotal < 0.0 || alreadyDrawnUsd < 0.0 || msatPerUsd <= 0.0) return 0
        val deltaUsd = spentUsdTotal - alreadyDrawnUsd
        if (deltaUsd <= 0.0) return 0
        // Rounded to a whole msat; anything below one msat or beyond 9e15 is no draw.
        val msat = Math.rint(deltaUsd * msatPerUsd)
        // The 9e15 ceiling sits below 2^53 (about 9.007e15), so every accepted value is an exact
        // integer in a Double and toLong never rounds or saturates.
        if (!msat.isFinite() || msat < 1.0 || msat > 9.0e15) return 0
        return msat.toLong()
    }

    /** The spend draw and the hire draw still owed, added with saturation. */
    fun unsealedBacklogMsat(
        spentUsdTotal: Double,
        alreadyDrawnUsd: Double,
        hiredMsatTotal: Long,
        alreadyDrawnHireMsat: Long,
    ): Long = EnvelopeMath.satAdd(
        drawDeltaMsat(spentUsdTotal, alreadyDrawnUsd),
        hireDrawDeltaMsat(hiredMsatTotal, alreadyDrawnHireMsat),
    )

    /**
     * What the push may claim as spent: the sealed spend plus the backlog, never above the grant.
     * A torn book or a pending baseline reports the whole grant instead.
     */
    fun spentHwForWire(
        grantedMsat: Long,
        sealedSpentHwMsat: Long,
        backlogMsat: Long,
        bookTorn: Boolean = false,
        baselinePending: Boolean = false,
    ): Long {
        // Negative inputs are clamped to 0, so a negative grant reports 0.
        val granted = grantedMsat.coerceAtLeast(0L)
        // Reporting the whole grant as spent leaves no headroom on the wire while the book is torn
        // or the baseline is pending.
        if (bookTorn || baselinePending) return granted
        val total = EnvelopeMath.satAdd(sealedSpentHwMsat.coerceAtLeast(0L), backlogMsat.coerceAtLeast(0L))
        // For example, granted 1,000, sealed 600 and backlog 500 gives 1,100, which is capped to
        // 1,000.
        return if (total <= granted) total else granted
    }

    /** A summary fetched at [fetchedAt] may back a mint at [now] only within [windowSecs]. */
    fun summaryFreshForMint(fetchedAt: Long, now: Long, windowSecs: Long = MINT_FRESHNESS_WINDOW_SECS): Boolean =
        now >= fetchedAt && now - fetchedAt < windowSecs

    /** The plain sentence for a payout refused because the summary behind it had gone stale. */
    fun staleSummarySentence(satsText: String): String = "tai asked for a payout, but this screen's numbers had gone stale before " +
        "an invoice could be minted — nothing was minted and nothing was pushed. The last figure seen " +
        "here ($satsText sats) may be out of date; refresh to mint from the live one."

    /** The lightning HRP for a declared network name; unknown names are null, never guessed. */
    fun networkHrp(name: String): String? = when (name.trim().lowercase()) {
        "bitcoin", "main", "mainnet" -> "bc"
        "testnet", "testnet3", "testnet4", "signet", "mutinynet" -> "tb"
        "regtest" -> "bcrt"
        "simnet" -> "sb"
        else -> null
    }

    /** How the worker's declared network compares with this wallet's. */
    sealed interface NetworkVerdict {
        /**
         * Verdicts compare HRPs, not names, so a signet worker and a testnet wallet are Same
         * because both map to "tb".
         */
        data object Same : NetworkVerdict

        /** Both nets are known and they are not the same one. */
        data class Mismatch(val worker: String, val wallet: String) : NetworkVerdict

        /** A net is missing or is a name no table here can classify. */
        data object Undeclared : NetworkVerdict
    }

    /**
     * An empty name short-circuits here. A blank one still ends as Undeclared, since trimming
     * leaves "" and networkHrp returns null.
     */
    fun judgeNetwork(worker: String?, wallet: String): NetworkVerdict = when {
        worker.isNullOrEmpty() -> NetworkVerdict.Undeclared
        else -> {
            val w = networkHrp(worker)
            val l = networkHrp(wallet)
            when {
                // One unknown name is enough for Undeclared, even if the other name is known.
                w == null || l == null -> NetworkVerdict.Undeclared
                w == l -> NetworkVerdict.Same
                else -> NetworkVerdict.Mismatch(worker = worker, wallet = wallet)
            }
        }
    }

    /** The plain sentence for tai earning on another network than this wallet's. */
    fun networkMismatchSentence(satsText: String, worker: String, wallet: String): String {
        // Only the worker name goes through isolatedChatSpan; the wallet name is inserted as
        // given.
        val w = isolatedChatSpan(worker, 32)
        val base = "tai earned these $satsText sats on $w, and this wallet lives on $wallet. A lightning " +
            "invoice only works on the network it was minted for, so nothing was minted and " +
            "nothing was pushed — these sats cannot reach this wallet."
        // Only a mainnet worker gets text without the development-network line. Every other
        // network, including an unknown name, gets the development-network ending.
        if (networkHrp(worker) == "bc") {
            return base + " That gap is also why the \"AI earned you\" total at the top of this screen " +
                "doesn't match this card: that one counts what reached this wallet, this one " +
                "counts what tai earned. Where they should go instead is not something this " +
                "screen can answer."
        }
        return base + " That gap is also why the \"AI earned you\" total at the top of this screen " +
            "doesn't match this card: that one counts what reached this wallet, this one " +
            "counts what tai earned. $w is a development network — what tai earns there stays there."
    }

    /** The plain sentence for a wallet with no landed income while tai earns on another network. */
    fun noIncomeYetSentence(worker: String, wallet: String): String {
        val w = isolatedChatSpan(worker, 32)
        return "No Hekte income has landed here. tai's earnings are on $w and this wallet is on " +
            "$wallet, so nothing from that work can arrive in this ledger."
    }

    /** A compressed node id shape check: `02`/`03` and 64 more hex digits, case and padding ignored. */
    fun looksLikeNodeId(candidate: String): Boolean {
        // 66 hex digits is 33 bytes. The leading 02 or 03 is required, so an uncompressed 04 key
        // is rejected.
        val n = candidate.trim().lowercase()
        return n.length == 66 && (n.startsWith("02") || n.startsWith("03")) &&
            n.all { it in '0'..'9' || it in 'a'..'f' }
    }

    /** The node tai's companion declares as bound, judged against this wallet's own node. */
    sealed interface BindingVerdict {
        /** The declared node is this wallet's node. */
        data object Bound : BindingVerdict

        /** No node is declared and this pairing requires one. */
        data object Undeclared : BindingVerdict

        /** The declaration is gone, or was bound before and no longer is. */
        data object Lost : BindingVerdict

        /** The wallet cannot see its own Lightning node yet. */
        data object WalletUnknown : BindingVerdict

        /** No node is declared and none is required. */
        data object Unbound : BindingVerdict

        /** The declared node is not this wallet's node. */
        data class Mismatch(val bound: String, val wallet: String) : BindingVerdict
    }

    /**
     * The order is the rule. summaryLost beats everything. A well-formed declared node beats the
     * previouslyBound and required flags. previouslyBound is checked before required, so a pairing
     * that was once bound reads Lost, not Undeclared. A declared string that is not a node id
     * counts as no declaration.
     */
    fun judgeBinding(bound: String?, wallet: String?, summaryLost: Boolean = false, previouslyBound: Boolean = false, required: Boolean = false): BindingVerdict = when {
        summaryLost -> BindingVerdict.Lost
        bound != null && looksLikeNodeId(bound) -> {
            val wantedBound = bound.trim().lowercase()
            when {
                // WalletUnknown is only reachable once the declared node is valid. With no valid
                // declaration, the wallet's own node is never looked at.
                wallet == null || !looksLikeNodeId(wallet) -> BindingVerdict.WalletUnknown
                // Both sides are trimmed and lowercased before comparing, so case or padding
                // differences never produce a Mismatch.
                wallet.trim().lowercase() == wantedBound -> BindingVerdict.Bound
                else -> BindingVerdict.Mismatch(bound = wantedBound, wallet = wallet.trim().lowercase())
            }
        }
        previouslyBound -> BindingVerdict.Lost
        required -> BindingVerdict.Undeclared
        else -> BindingVerdict.Unbound
    }

    /** The plain sentence for a payout held on a binding mismatch. */
    fun bindingMismatchSentence(satsText: String): String = "tai's companion pays payouts only to the wallet it was paired with, and this " +
        "wallet now runs a different node — so the $satsText-sat payout was " +
        "not requested. This happens after a wallet restore. tai's earnings are safe " +
        "with tai; to point payouts here, rebind from this phone and confirm on " +
        "the Mac's own screen."

    /** The plain sentence for a payout held because the bound wallet is no longer declared. */
    fun bindingLostSentence(satsText: String): String = "tai's companion no longer declares the wallet it was bound to pay — this " +
        "phone remembers it being bound, so the $satsText-sat payout was not requested rather than risk " +
        "paying an unknown wallet. tai's earnings stay with tai. To restore payouts, rebind from this " +
        "phone and confirm on the Mac's own screen, or pair again."

    /** The plain sentence for a mint asked before this wallet's own node is up. */
    fun walletNodeUnknownSentence(satsText: String): String = "tai asked for a $satsText-sat payout, but this wallet's own Lightning node " +
        "isn't up yet — so nothing was minted and nothing was pushed. tai's earnings are safe with " +
        "tai; this screen mints as soon as the node is running."

    /** The plain sentence for a pairing made before tai's companion could learn which wallet it pays. */
    fun bindingUndeclaredSentence(satsText: String): String = "tai's companion pays payouts only to the wallet it was paired with, and " +
        "this pairing was made before it could learn which wallet that is — so " +
        "the $satsText-sat payout was not requested. tai's earnings are " +
        "safe with tai; to point payouts here, pair again from this phone."

    /** The rebind op body, carrying the node id trimmed and lowercased; null for anything not a node id. */
    fun rebindPayoutOpBody(payoutNodeId: String, poll: Boolean = false): String? {
        // The node id is spliced into hand-built JSON. That needs no escaping only because
        // looksLikeNodeId admits nothing but hex digits.
        if (!looksLikeNodeId(payoutNodeId)) return null
        val canonical = payoutNodeId.trim().lowercase()
        return if (poll) {
            "{\"op\":\"$REBIND_PAYOUT_OP\",\"payout_node_id\":\"$canonical\",\"poll\":true}"
        } else {
            "{\"op\":\"$REBIND_PAYOUT_OP\",\"payout_node_id\":\"$canonical\"}"
        }
    }

    /** What a rebind ask answered. */
    sealed interface RebindReply {
        /** The ask waits for a confirm on the Mac's own screen within [windowSecs]. */
        data class ConfirmOnCompanion(val windowSecs: Long) : RebindReply

        /** The operator rejected the rebind on the Mac. */
        data object Rejected : RebindReply

        /**
         * Expired, Forgotten, SaveFailed, BondGone and AlreadyBound come from the states
         * rebind-expired, none, rebind-save-failed, rebind-bond-gone and already-bound.
         */
        data object Expired : RebindReply
        data object Forgotten : RebindReply
        data object SaveFailed : RebindReply
        data object BondGone : RebindReply
        data object AlreadyBound : RebindReply
        /**
         * NoAnswer is never parsed. rebind returns it for silence, unreachability, a refused ask
         * or an unreadable reply.
         */
        data object NoAnswer : RebindReply

        /** A machine-stable refusal code from the companion (`rebind_not_bonded`, `rebind_bad_node_id`, …). */
        data class Refused(val code: String) : RebindReply
    }

    /** Parse a rebind reply into its named state; anything unnamed is null. */
    fun parseRebindReply(body: String): RebindReply? {
        val o = parseObject(body) ?: return null
        return when (WireNumbers.bool(o["ok"])) {
            true -> when (o.string("state")) {
                "confirm-on-companion" -> RebindReply.ConfirmOnCompanion(windowSecs = WireNumbers.whole(o["confirm_window_secs"]) ?: 0L)
                "rebind-rejected" -> RebindReply.Rejected
                "rebind-expired" -> RebindReply.Expired
                "none" -> RebindReply.Forgotten
                "rebind-save-failed" -> RebindReply.SaveFailed
                "rebind-bond-gone" -> RebindReply.BondGone
                "already-bound" -> RebindReply.AlreadyBound
                else -> null // unknown state
            }
            // A reason code that is absent, empty or longer than 64 characters becomes "unknown".
            // rebindRefusalSentence then shows it through its fallback text, so the echoed code is
            // bounded.
            false -> RebindReply.Refused(code = o.string("reason_code")?.takeIf { it.isNotEmpty() && it.length <= 64 } ?: "unknown")
            else -> null
        }
    }

    /**
     * Send the rebind ask (poll=false) or read where it stands (poll=true). Nothing moves until the
     * operator confirms on the Mac's own screen.
     */
    suspend fun rebind(
        road: WorkerRoad,
        link: TaiCompanionLink,
        payoutNodeId: String,
        poll: Boolean,
    ): RebindReply {
        // A malformed node id is never sent. It fails locally under the same code the companion
        // uses, so the UI shows one sentence for both.
        val payload = rebindPayoutOpBody(payoutNodeId = payoutNodeId, poll = poll)
            ?: return RebindReply.Refused("rebind_bad_node_id")
        // Every transport failure and every unreadable reply collapses to NoAnswer. The caller
        // cannot tell silence from an unknown state.
        return when (val s = road.askOp(payload, link, REBIND_TIMEOUT_SECS)) {
            is SealedOutcome.Reply -> parseRebindReply(s.reply.body) ?: RebindReply.NoAnswer
            is SealedOutcome.Refused, is SealedOutcome.Silent, is SealedOutcome.Unreachable -> RebindReply.NoAnswer
        }
    }

    fun rebindAskingSentence(): String = "asking tai's companion to rebind payouts to this wallet…"

    /**
     * windowSecs is 0 when the companion omitted confirm_window_secs.
     */
    fun rebindWaitingSentence(windowSecs: Long): String = "tai's companion has the rebind ask — approve it on the Mac's own screen " +
        "(y + Enter in the companion's terminal) within about $windowSecs seconds; until then payouts stay " +
        "bound as they were."

    fun rebindDoneSentence(): String = "payouts rebound — tai's companion now pays only this wallet's node."

    fun rebindRejectedSentence(): String = "the rebind was rejected on the Mac — payouts stay bound as they were. If this " +
        "wallet really was restored, ask again and check the node id on the Mac's screen."

    fun rebindExpiredSentence(): String = "the rebind ask expired unanswered on the Mac — nothing changed; ask again while " +
        "someone is at the Mac's screen."

    fun rebindForgottenSentence(): String = "tai's companion no longer holds that rebind ask — nothing changed; ask again."

    fun rebindSaveFailedSentence(): String = "the Mac approved the rebind but could not save it — payouts stay bound as they were; ask again."

    fun rebindBondGoneSentence(): String = "the pairing ended before the rebind could land — nothing changed; pair again from this phone."

    fun rebindUnreachableSentence(): String = "tai's companion didn't answer the rebind ask — nothing changed; try again when it's reachable."

    fun rebindRefusalSentence(code: String): String = when (code) {
        "rebind_no_confirm_surface" -> "tai's companion refused the rebind: a hosted companion has no screen of its own to " +
            "approve it on, and it won't approve one by itself — pair again from this phone to bind payouts here."
        "rebind_wrong_op" -> "tai's companion refused the rebind: this app asked in a shape it doesn't speak — nothing " +
            "changed; update the app."
        "rebind_bad_node_id" -> "tai's companion refused the rebind: this wallet's node id didn't read as a Lightning " +
            "node id, so nothing was asked."
        "rebind_not_bonded" -> "tai's companion refused the rebind: no phone is bonded there — pair again from this phone."
        else -> "tai's companion refused the rebind for a reason this app doesn't know yet ($code) — nothing changed; update the app."
    }

    /**
     * These are the codes rebindRefusalSentence names; keep the two in step.
     */
    val REBIND_REFUSAL_CODES = listOf(
        "rebind_not_bonded",
        "rebind_bad_node_id",
        "rebind_wrong_op",
        "rebind_no_confirm_surface",
    )

    // ── Open-earning-channel ─────────────────────────────────────────────────────────────────────
    // Fire the ask (poll=false), then read what it is doing (poll=true). The phone sends no amount;
    // the money leaves from the Mac's own node once the operator confirms there.

    /** The open ask's reply wait. */
    const val OPEN_TIMEOUT_SECS: Long = 8

    /** What an open ask answered. */
    sealed interface OpenReply {
        /** The ask waits for a confirm on the Mac's own screen within [windowSecs]. */
        data class ConfirmOnCompanion(val windowSecs: Long, val localSat: Long, val pushSat: Long) : OpenReply

        /**
         * txid is "" when it is absent or WireNumbers.label rejects it under the 64 cap.
         */
        data class AlreadyPending(val txid: String) : OpenReply
        /**
         * confirmations and needed read as 0 when absent.
         */
        data class Opening(val txid: String, val confirmations: Long, val needed: Long) : OpenReply

        /** The channel is open; absent capacity fields read as 0. */
        data class Open(val capacitySat: Long, val inboundSat: Long) : OpenReply

        /**
         * Rejected, Expired and Forgotten come from open-rejected, open-expired and none.
         */
        data object Rejected : OpenReply
        data object Expired : OpenReply
        data object Forgotten : OpenReply

        /** The Mac's node failed the open; [error] is its sentence, cleaned, if it gave one. */
        data class Failed(val error: String?) : OpenReply

        /** tai's companion predates the open op. */
        data object CompanionOutdated : OpenReply

        data class Refused(val code: String, val have: Long? = null, val need: Long? = null) : OpenReply

        /** A state this build does not know. */
        data object UnknownState : OpenReply
        /**
         * NoAnswer is never parsed; openEarningChannel returns it.
         */
        data object NoAnswer : OpenReply
    }

    /**
     * These are the codes earningOpenRefusalSentence names; keep the two in step.
     */
    val OPEN_CHANNEL_REFUSAL_CODES = listOf(
        "open_not_bonded",
        "open_wrong_op",
        "no_hub_directive",
        "node_unreadable",
        "insufficient_onchain",
        "open_no_confirm_surface",
    )

    /**
     * These mirror parseOpenReply's named states. already-open and open both read as Open.
     */
    val OPEN_CHANNEL_STATES = listOf(
        "already-open",
        "already-pending",
        "confirm-on-companion",
        "opening",
        "open",
        "open-rejected",
        "open-expired",
        "open-failed",
        "none",
    )

    /**
     * The body carries no amount, so the phone cannot choose what the Mac spends.
     */
    fun openEarningChannelOpBody(poll: Boolean = false): String = if (poll) {
        "{\"op\":\"$OPEN_EARNING_CHANNEL_OP\",\"poll\":true}"
    } else {
        "{\"op\":\"$OPEN_EARNING_CHANNEL_OP\"}"
    }

    /** Parse an open reply into its named state; a reply that is no JSON object is null. */
    fun parseOpenReply(body: String): OpenReply? {
        // Unlike parseRebindReply, a missing state is null (NoAnswer) but an unnamed state is
        // UnknownState. This lets the UI ask for an app update rather than report silence.
        val o = parseObject(body) ?: return null
        return when (WireNumbers.bool(o["ok"])) {
            true -> when (o.string("state")) {
                null -> null
                "confirm-on-companion" -> OpenReply.ConfirmOnCompanion(
                    windowSecs = WireNumbers.whole(o["confirm_window_secs"]) ?: 0L,
                    localSat = WireNumbers.whole(o["local_sat"]) ?: 0L,
                    pushSat = WireNumbers.whole(o["push_sat"]) ?: 0L,
                )
                "already-pending" -> OpenReply.AlreadyPending(txid = WireNumbers.label(o["txid"], 64) ?: "")
                "opening" -> OpenReply.Opening(
                    txid = WireNumbers.label(o["txid"], 64) ?: "",
                    confirmations = WireNumbers.whole(o["confirmations"]) ?: 0L,
                    needed = WireNumbers.whole(o["needed"]) ?: 0L,
                )
                "already-open", "open" -> OpenReply.Open(
                    capacitySat = WireNumbers.whole(o["capacity_sat"]) ?: 0L,
                    inboundSat = WireNumbers.whole(o["inbound_sat"]) ?: 0L,
                )
                "open-rejected" -> OpenReply.Rejected
                "open-expired" -> OpenReply.Expired
                "none" -> OpenReply.Forgotten
                "open-failed" -> OpenReply.Failed(error = nodeSentence(WireNumbers.string(o["error"])))
                else -> OpenReply.UnknownState
            }
            // Uses the same reason_code bounds as the rebind refusal. have and need stay null
            // unless the companion sent whole numbers.
            false -> OpenReply.Refused(
                code = o.string("reason_code")?.takeIf { it.isNotEmpty() && it.length <= 64 } ?: "unknown",
                have = WireNumbers.whole(o["have"]),
                need = WireNumbers.whole(o["need"]),
            )
            // No `ok` at all, but a status and an object body: a companion that predates this op.
            else -> if (WireNumbers.whole(o["status"]) != null && o["body"] is JsonObject) OpenReply.CompanionOutdated else null
        }
    }

    suspend fun openEarningChannel(road: WorkerRoad, link: TaiCompanionLink, poll: Boolean): OpenReply = when (val s = road.askOp(openEarningChannelOpBody(poll = poll), link, OPEN_TIMEOUT_SECS)) {
        is SealedOutcome.Reply -> parseOpenReply(s.reply.body) ?: OpenReply.NoAnswer
        is SealedOutcome.Refused, is SealedOutcome.Silent, is SealedOutcome.Unreachable -> OpenReply.NoAnswer
    }

    fun earningOpenAskingSentence(): String = "asking tai's companion to set up its earning channel…"

    /**
     * localText and pushText come from ConfirmOnCompanion, whose values read 0 when absent.
     */
    fun earningOpenWaitingSentence(windowSecs: Long, localText: String, pushText: String): String = "tai's companion has the ask — " +
        "approve it on the Mac's own screen (y + Enter in the companion's terminal) within about $windowSecs " +
        "seconds. It opens a private $localText-sat channel to pelriren's lane with a $pushText-sat push, paid " +
        "from the sats on the Mac's own node."

    fun earningOpenPendingSentence(): String = "tai's earning channel is already on its way — waiting for the network to confirm it."

    fun earningOpenOpeningSentence(confirmations: Long, needed: Long): String = "opening tai's earning channel… $confirmations of " +
        "$needed confirmations. Payouts can start once it's open."

    fun earningOpenOpeningStalledSentence(confirmations: Long, needed: Long): String = "opening tai's earning channel… $confirmations " +
        "of $needed confirmations. Tap Set up earning to keep watching."

    fun earningOpenPendingStalledSentence(): String = "tai's earning channel is already on its way — tap Set up earning to keep watching."

    fun earningOpenOpenSentence(capacityText: String, inboundText: String): String = "tai's earning channel is open — capacity " +
        "$capacityText sats, room to receive $inboundText sats."

    fun earningOpenRejectedSentence(): String = "the open was rejected on the Mac — nothing was spent. Ask again and type y on " +
        "the Mac's screen if you meant to open it."

    fun earningOpenExpiredSentence(): String = "the ask expired unanswered on the Mac — nothing was spent; ask again while " +
        "someone is at the Mac's screen."

    /**
     * A sentence from the Mac's node made safe to show: whitespace runs fold to one space, control,
     * format and surrogate code points are dropped, trailing dots and spaces go, and the result is
     * capped at [NODE_SENTENCE_MAX_CHARS] code points with an ellipsis.
     */
    fun nodeSentence(raw: String?): String? {
        if (raw == null) return null
        val text = buildString {
            var index = 0
            var pendingSpace = false
            while (index < raw.length) {
                // Walks by code point, so a paired surrogate is one character. A lone surrogate
                // comes back as itself, has category SURROGATE and is dropped below.
                val codePoint = raw.codePointAt(index)
                index += Character.charCount(codePoint)
                // Whitespace is tested before the category check because tab, line feed and
                // carriage return are CONTROL code points; checked the other way round they would
                // be dropped outright instead of folding into a space.
                if (isWhiteSpace(codePoint)) {
                    pendingSpace = true
                    continue
                }
                val category = Character.getType(codePoint)
                if (category != Character.CONTROL.toInt() &&
                    category != Character.FORMAT.toInt() &&
                    category != Character.SURROGATE.toInt()
                ) {
                    if (pendingSpace && isNotEmpty()) append(' ')
                    appendCodePoint(codePoint)
                    pendingSpace = false
                }
            }
        }.trimEnd('.', ' ')
        // Input that was all whitespace, controls or dots gives null, so earningOpenFailedSentence
        // falls back to its plain form.
        if (text.isEmpty()) return null
        if (text.codePointCount(0, text.length) <= NODE_SENTENCE_MAX_CHARS) return text
        // Keeps 239 code points and adds the ellipsis, so the result is exactly
        // NODE_SENTENCE_MAX_CHARS code points. A 300-code-point sentence becomes 239 code points
        // plus "…". Cutting by code point keeps a surrogate pair whole.
        return text.substring(0, text.offsetByCodePoints(0, NODE_SENTENCE_MAX_CHARS - 1)) + "…"
    }

    fun earningOpenFailedSentence(): String = "the Mac tried to open the channel but couldn't confirm it went through. Tap " +
        "Set up earning again: if an open is already on its way the app will say so; if " +
        "not, the Mac will ask you to approve a new one."

    fun earningOpenNodeSaidSentence(sentence: String): String = "Its node said: $sentence."

    fun earningOpenFailedSentence(nodeSentence: String?): String {
        // A null or empty node sentence gives the plain failure text.
        val said = nodeSentence?.takeIf { it.isNotEmpty() } ?: return earningOpenFailedSentence()
        return "${earningOpenFailedSentence()} ${earningOpenNodeSaidSentence(said)}"
    }

    fun earningOpenForgottenSentence(): String = "tai's companion holds no ask and its node shows no channel to pelriren's lane — nothing " +
        "changed; ask again."

    fun earningOpenUnreachableSentence(): String = "tai's companion didn't answer — nothing changed; try again when it's reachable."

    fun earningOpenCompanionOutdatedSentence(): String = "tai's companion is older than this app — update it on the Mac."

    fun earningOpenUnknownAnswerSentence(): String = "tai's companion answered in a shape this app doesn't know — update the app."

    /** An open refusal's code read plain. */
    fun earningOpenRefusalSentence(code: String, haveText: String? = null, needText: String? = null): String = when (code) {
        "open_not_bonded" -> "tai's companion refused: no phone is bonded there — pair again from this phone."
        "open_wrong_op" -> "tai's companion refused: this app asked in a shape it doesn't speak — nothing changed; update the app."
        "no_hub_directive" -> "tai's companion doesn't know pelriren's lane yet — turn earning on so it reports to the lane once, then try again."
        "node_unreadable" -> "tai's companion couldn't read its own node — nothing was opened. Check the Mac's node is running, then try again."
        "insufficient_onchain" -> when {
            // The figures are quoted only when both are known; otherwise the generic refusal is
            // used.
            haveText != null && needText != null -> "the Mac's node holds $haveText sats on-chain and the open needs $needText sats — send the difference to the Mac's node first, then try again."
            else -> "tai's companion refused: its node doesn't hold enough sats on-chain for the open — send more to its node first, then try again."
        }

        "open_no_confirm_surface" -> "a hosted companion has no screen of its own to release a spend on, and won't spend by itself — its operator opens the channel."
        else -> "tai's companion refused for a reason this app doesn't know yet ($code) — nothing changed; update the app."
    }

    // ── Payout ───────────────────────────────────────────────────────────────────────────────────

    fun unreconciledSentence(satsText: String): String = "$satsText sats are held out of the total above: their payout left " +
        "tai's node and hasn't been confirmed yet. They come back to the total either way once tai works out " +
        "what happened to that payout."

    fun heldPushSentence(satsText: String): String = "this phone sent tai's companion a $satsText-sat payout request and heard " +
        "nothing back — it may still be going through, so nothing is sent on top of it. This clears on its own: " +
        "the companion answers, or the money arrives in this wallet."

    fun heldPastDaySentence(satsText: String): String = "tai's companion has not answered about a $satsText-sat payout request " +
        "for over a day. This phone keeps asking about that same request and will not send another until it knows " +
        "what happened — the invoice can only be paid once, and it expires in a week either way. If the companion " +
        "is gone for good, pairing again from the Mac lets payouts start over."

    fun heldFateUnknownSentence(satsText: String): String = "This wallet has no record of an earlier $satsText-sat payout invoice " +
        "it minted — if the wallet was erased or restored, whether that payout landed can't be proven from here. " +
        "Nothing new is minted, so the payout can't happen twice."

    fun heldSettledSentence(satsText: String): String = "The earlier $satsText-sat payout landed in this wallet — nothing new " +
        "was minted for it. The books reconcile on the next refresh."

    /** A payout refusal's code read plain. */
    fun refusalSentence(code: String, satsText: String): String = when (code) {
        "exceeds_sweepable" -> "tai's companion refused this $satsText-sat payout: it is more than tai has free to send " +
            "right now. The amount is recalculated on its next sweep."
        "destination_unverifiable" -> "tai's companion refused this $satsText-sat payout: the invoice hides its " +
            "destination, so it can't be proven to pay your wallet. It will try again with an ordinary invoice."
        "payout_fee_over_cap" -> "tai's companion refused this $satsText-sat payout: every route to this wallet would " +
            "cost more than 1% in Lightning fees, and it won't pay that. The sats stay owed and it tries again on the " +
            "next sweep — if this keeps happening, the channels between tai's node and this wallet need a cheaper path."
        "destination_mismatch" -> "tai's companion refused this $satsText-sat payout: the invoice pays a node that isn't " +
            "the wallet tai is bonded to. If this wallet was restored, rebind payouts — one confirm on the Mac's own screen."
        "already_paid" -> "tai's companion did not pay this $satsText-sat request again: that invoice had already been " +
            "paid once. Nothing was lost — the next sweep starts from a fresh invoice."
        "payout_node_undeclared" -> "tai's companion refused this $satsText-sat payout: it was never told which wallet " +
            "it pays, and it pays no one it can't prove. tai's earnings stay with tai; pair again from this phone to " +
            "bind payouts here."
        "above_lane_cap" -> "tai's companion refused this $satsText-sat payout for being more than one payout is " +
            "allowed to carry. The sats stay owed, and a smaller invoice goes out on the next sweep."
        "cross_network_invoice" -> "tai's companion refused this $satsText-sat payout because the invoice was minted " +
            "for a different network than tai earns on."
        "below_min_payout" -> "tai's companion refused this $satsText-sat payout for being under its own payout floor. " +
            "These sats stay with tai until they add up to more."
        "op_seq_required" -> "tai's companion refused this $satsText-sat payout because this app sent it without the " +
            "key that keeps one payout from being paid twice. Nothing was stored — update the app."
        "payout_binding_lost" -> "tai's companion refused this $satsText-sat payout: its record of which wallet it pays " +
            "is missing without being properly removed, so it pays no one. To restore payouts, rebind from this phone " +
            "and confirm on the Mac's own screen, or pair again."
        "op_unresolved" -> "tai's companion couldn't say whether this $satsText-sat payout was already set in motion — " +
            "it stopped mid-operation once. This wallet now watches its own records: if the money arrives, done; only " +
            "an invoice that provably died frees a new one."
        "payout_in_flight" -> "tai's companion is still waiting to learn what happened to an earlier payout, so it will " +
            "not send this $satsText sats on top of it. It resolves on its own once the payment settles or fails."
        "payout_binding_mismatch" -> "tai's companion refused this $satsText-sat payout at its door: the node this " +
            "wallet minted the invoice on is not the one tai is bonded to pay. Nothing was stored. If this wallet was " +
            "restored, rebind payouts — one confirm on the Mac's own screen."
        "amount_mismatch", "undecodable", "marker_missing" -> "tai's companion could not accept this wallet's " +
            "$satsText-sat invoice, so the payout has not happened. It will try again with a fresh invoice."
        else -> "tai's companion refused this $satsText-sat payout for a reason this app doesn't know yet, so it has " +
            "not happened — update the app."
    }

    /** The marker prefix this wallet writes into its own invoice memos. */
    const val HEKTE_MARKER_PREFIX = "hekte:"

    /** The memo marker of a worker payout invoice. */
    const val PAYOUT_MARKER = "hekte:worker-payout"

    /** The memo a sweep mints its payout invoice under. */
    fun sweepMemo(now: Long): String = "$PAYOUT_MARKER:sweep-$now"

    /**
     * The payout push body; null when the inputs are inconsistent (invoice and amount not both
     * present or both absent, remaining and authority both set, a zero generation) or out of range.
     * The payout node id rides only beside an invoice, and only when it reads as a node id.
     */
    fun pushBody(
        invoice: String?,
        amountSat: Long?,
        opSeq: Long,
        envelopeRemainingMsat: Long? = null,
        envelopeAuthority: EnvelopeAuthority? = null,
        payoutNodeId: String? = null,
        payoutFloorSat: Long? = null,
    ): String? {
        // A body carrying only op_seq is never built: at least one of invoice, remaining or
        // authority must be present.
        if (invoice == null && envelopeRemainingMsat == null && envelopeAuthority == null) return null
        // The invoice and its amount travel together or not at all. HeldPush.carriedInvoice relies
        // on this when it reads amountSat.
        if ((invoice == null) != (amountSat == null)) return null
        // Remaining and authority are exclusive; a body never carries both.
        if (envelopeRemainingMsat != null && envelopeAuthority != null) return null
        // Generation 0 is refused.
        if (envelopeAuthority != null && envelopeAuthority.gen == 0L) return null
        // Negative values are refused, including a negative op_seq. The 9e18 ceiling sits below
        // Long.MAX_VALUE.
        if (!pushBodySane(amountSat) || !pushBodySane(opSeq) || !pushBodySane(envelopeRemainingMsat)) return null
        // Unlike the other fields, an out-of-range floor is dropped silently and the body is still
        // built.
        val floor = payoutFloorSat?.takeIf { it in 0..MAX_SATS }
        if (envelopeAuthority != null && (!pushBodySane(envelopeAuthority.gen) || !pushBodySane(envelopeAuthority.grantedMsat) || !pushBodySane(envelopeAuthority.spentHwMsat))) return null

        // The node id rides only beside an invoice. A malformed id is dropped rather than failing
        // the whole body.
        val reportNode = if (invoice != null) payoutNodeId?.trim()?.lowercase()?.takeIf { looksLikeNodeId(it) } else null

        // buildJsonObject escapes the invoice string. The rebind body's hand-built JSON has no
        // such step.
        return buildJsonObject {
            if (invoice != null) put("invoice", invoice)
            if (amountSat != null) put("amount_sat", amountSat)
            if (envelopeRemainingMsat != null) put("envelope_remaining_msat", envelopeRemainingMsat)
            put("op_seq", opSeq)
            if (envelopeAuthority != null) {
                put("envelope_gen", envelopeAuthority.gen)
                put("envelope_granted_msat", envelopeAuthority.grantedMsat)
                put("envelope_spent_hw_msat", envelopeAuthority.spentHwMsat)
            }
            if (reportNode != null) put("payout_node_id", reportNode)
            if (floor != null) put("payout_floor_sat", floor)
        }.toString()
    }

    private fun pushBodySane(value: Long?): Boolean = value == null || value in 0..WireNumbers.MAX_WHOLE

    /**
     * The verdict on one push reply. An already-executed op counts as accepted; a push that carried
     * an invoice is accepted unless the reply says the invoice was not stored.
     */
    fun judgePush(body: String, carriedInvoice: Boolean): PushOutcome {
        // An oversized reply is not read at all.
        if (body.toByteArray(Charsets.UTF_8).size > 16384) return PushOutcome.Refused(null)
        val o = parseObject(body) ?: return PushOutcome.Refused(null)
        // Any ok that is not exactly true, including a missing ok, takes the refusal path.
        if (WireNumbers.bool(o["ok"]) != true) {
            val code = WireNumbers.label(o["reason_code"], 32)
            // A replay of an op the companion already ran counts as accepted, so resending a held
            // push with the same op_seq is not a failure.
            if (code == "op_already_executed") return PushOutcome.Accepted
            return PushOutcome.Refused(code)
        }
        // Without an invoice, ok=true alone is acceptance; stored_invoice is not consulted.
        if (!carriedInvoice) return PushOutcome.Accepted
        val storedInvoice = o["stored_invoice"]
        // A stored_invoice that is present but not a boolean is treated as a refusal, not as
        // acceptance.
        if (storedInvoice != null && WireNumbers.bool(storedInvoice) == null) {
            return PushOutcome.Refused(WireNumbers.label(o["reason_code"], 32))
        }
        // By here stored_invoice is absent or a boolean. Only a false reading refuses.
        if (WireNumbers.bool(storedInvoice) != false) return PushOutcome.Accepted
        return PushOutcome.Refused(WireNumbers.label(o["reason_code"], 32))
    }

    /**
     * judgePush never yields MaybeLive, so an op_unresolved reply reads as not accepted here even
     * though send keeps it held.
     */
    fun pushAccepted(body: String, carriedInvoice: Boolean): Boolean = judgePush(body, carriedInvoice) is PushOutcome.Accepted

    // ── Operations ───────────────────────────────────────────────────────────────────────────────

    /** A worker summary together with the road it came back on. */
    data class Fetched(
        val summary: WorkerSummary,
        val road: TaiRoad,
    ) {
        /** Whether the summary came back through the relay. */
        val viaRelay: Boolean get() = road is TaiRoad.Relay
    }

    /** What a summary fetch found. */
    sealed interface Fetch {
        data class Answered(val fetched: Fetched) : Fetch

        /** The reply was refused at the handshake. */
        data object BondRefused : Fetch

        /** The ask was refused on this phone's side. */
        data object PhoneRefused : Fetch

        /** Nothing came back: silence or an unreachable companion. */
        data object Dead : Fetch

        /** An answer came back, but not one that reads as a worker summary. */
        data object BadReply : Fetch
    }

    /** Ask for the worker summary. */
    suspend fun fetch(road: WorkerRoad, link: TaiCompanionLink): Fetch = when (val s = road.ask(SUMMARY_PATH, SUMMARY_BODY, link, SUMMARY_TIMEOUT_SECS)) {
        is SealedOutcome.Reply -> {
            // Only a reply that WorkerSummary.parse accepts counts as answered.
            val parsed = WorkerSummary.parse(s.reply.body)
            if (parsed != null) {
                Fetch.Answered(Fetched(summary = parsed, road = s.road))
            } else {
                Fetch.BadReply
            }
        }

        is SealedOutcome.Refused -> if (s.phoneSide) {
            // The order decides overlaps: a phone-side refusal wins, and outsideContract is
            // checked before handshakeRefused, so a refusal flagged both ways reads BadReply.
            Fetch.PhoneRefused
        } else if (s.outsideContract) {
            Fetch.BadReply
        } else if (s.handshakeRefused) {
            Fetch.BondRefused
        } else {
            Fetch.BadReply
        }

        is SealedOutcome.Silent, is SealedOutcome.Unreachable -> Fetch.Dead
    }

    /** The summary when one was answered, else null. */
    suspend fun fetchSummary(road: WorkerRoad, link: TaiCompanionLink): Fetched? = (fetch(road, link) as? Fetch.Answered)?.fetched

    /** A push as sent, kept so the same op can be ridden again. */
    data class HeldPush(
        val opSeq: Long,
        val body: String,
        val amountSat: Long?,
        val companionId: String,
    ) {
        /**
         * Derived from amountSat because pushBody only builds bodies where the invoice and the
         * amount are both present or both absent.
         */
        val carriedInvoice: Boolean get() = amountSat != null
    }

    /** What a payout push came to. */
    sealed interface PushOutcome {
        data object Accepted : PushOutcome

        /** The companion refused; [code] is its reason code, if it gave a readable one. */
        data class Refused(val code: String?) : PushOutcome

        /** The push may still be live: no answer came, or the companion could not say. */
        data class MaybeLive(val held: HeldPush, val unresolved: Boolean = false) : PushOutcome

        /** No verdict on the push at all. */
        sealed interface NoVerdict : PushOutcome

        data object NoAnswer : NoVerdict
        data object BadReply : NoVerdict
        data object BondRefused : NoVerdict
        data object PhoneRefused : NoVerdict
    }

    /** Build and send one payout push; a body that cannot be built is [PushOutcome.NoAnswer]. */
    suspend fun push(
        road: WorkerRoad,
        link: TaiCompanionLink,
        opSeq: Long,
        invoice: String?,
        amountSat: Long?,
        envelopeAuthority: EnvelopeAuthority? = null,
        payoutNodeId: String? = null,
        payoutFloorSat: Long? = null,
    ): PushOutcome {
        // A body that cannot be built reports NoAnswer, just as an unreachable companion would.
        val held = bodyToRide(link, opSeq, invoice, amountSat, envelopeAuthority, payoutNodeId, payoutFloorSat)
            ?: return PushOutcome.NoAnswer
        return ride(road, link, held) ?: PushOutcome.NoAnswer
    }

    /** The push body bound to its op and companion, or null when no body can be built. */
    fun bodyToRide(
        link: TaiCompanionLink,
        opSeq: Long,
        invoice: String?,
        amountSat: Long?,
        envelopeAuthority: EnvelopeAuthority? = null,
        payoutNodeId: String? = null,
        payoutFloorSat: Long? = null,
    ): HeldPush? {
        // envelopeRemainingMsat is always null on this path, so a push needs an invoice or an
        // authority to produce a body.
        val body = pushBody(invoice, amountSat, opSeq, null, envelopeAuthority, payoutNodeId, payoutFloorSat)
            ?: return null
        // The exact body bytes are kept with the companion id so a re-push sends an identical
        // request.
        return HeldPush(opSeq, body, amountSat, link.companionId)
    }

    suspend fun ride(road: WorkerRoad, link: TaiCompanionLink, held: HeldPush): PushOutcome? =
        send(road, link, held.opSeq, held.body, held.amountSat)

    /** Send a held push again, unchanged. */
    suspend fun rePush(road: WorkerRoad, link: TaiCompanionLink, held: HeldPush): PushOutcome? = ride(road, link, held)

    /**
     * The payout wait is fixed at 8 seconds here, not taken from a named constant.
     */
    private suspend fun send(
        road: WorkerRoad,
        link: TaiCompanionLink,
        opSeq: Long,
        body: String,
        amountSat: Long?,
    ): PushOutcome = when (val s = road.ask(PAYOUT_PATH, body, link, 8L)) {
        is SealedOutcome.Reply -> {
            val verdict = judgePush(s.reply.body, amountSat != null)
            // The companion could not say whether it already acted: keep the push held, unresolved.
            if (verdict == PushOutcome.Refused(OP_UNRESOLVED)) {
                // The same opSeq and body are kept, so a later rePush repeats this exact op and
                // never mints a second one.
                PushOutcome.MaybeLive(HeldPush(opSeq, body, amountSat, link.companionId), true)
            } else {
                verdict
            }
        }

        is SealedOutcome.Silent -> PushOutcome.MaybeLive(HeldPush(opSeq, body, amountSat, link.companionId))

        is SealedOutcome.Refused -> when {
            // Uses the same precedence as fetch, so a summary and a push refused alike get the
            // same verdict.
            s.phoneSide -> PushOutcome.PhoneRefused
            s.outsideContract -> PushOutcome.BadReply
            s.handshakeRefused -> PushOutcome.BondRefused
            else -> PushOutcome.BadReply
        }

        is SealedOutcome.Unreachable -> PushOutcome.NoAnswer
    }

    /** The whitespace code points [nodeSentence] folds into one space. */
    private fun isWhiteSpace(cp: Int): Boolean = cp in 9..13 || cp == 32 || cp == 133 || cp == 160 || cp == 5760 ||
        cp in 8192..8202 || cp == 8232 || cp == 8233 || cp == 8239 || cp == 8287 || cp == 12288

    /** The hire spend still to draw, in msat; 0 unless more was hired than already drawn. */
    fun hireDrawDeltaMsat(hiredMsatTotal: Long, alreadyDrawnMsat: Long): Long {
        // A negative drawn total, or a drawn total at or above the hire total, gives 0.
        // Subtraction cannot overflow because both sides are non-negative and hired exceeds drawn.
        // For example, 5,000 hired and 3,000 drawn gives 2,000.
        if (hiredMsatTotal > 0L && alreadyDrawnMsat >= 0L && hiredMsatTotal > alreadyDrawnMsat) {
            return hiredMsatTotal - alreadyDrawnMsat
        }
        return 0L
    }
}
