/*
 * Holds an earning worker's state in plain fields and answers the worker doors as JSON built from
 * it. payout() first applies any envelope authority push, then refuses an invoice in a fixed
 * order: undecodable, no bound node, amount, marker, payee, repeated hash, no network folder. Each
 * refusal is kept for summary(). rebind() and openChannel() only record a request, and approve()
 * is what binds the pending node and opens the channel. identity() keeps the first pubkey and
 * refuses any other.
 */
package com.pelriren.stubs

import com.pelriren.stubs.StandInCompanion.Companion.obj
import com.pelriren.wallet.ui.tai.bool
import com.pelriren.wallet.ui.tai.long
import com.pelriren.wallet.ui.tai.string
import com.pelriren.wallet.ui.tai.wire.EnvelopeAuthority
import com.pelriren.wallet.ui.tai.wire.SessionWire
import com.pelriren.wallet.ui.tai.worker.WorkerIdentityWire
import com.pelriren.wallet.ui.tai.worker.WorkerWire
import java.io.File
import kotlinx.serialization.json.JsonObject

/**
 * STAND-IN for the companion program's earning worker (test class path only, never the app): its
 * ledger, switch, identity, payout binding and earning channel, answered from this state. A payout
 * is paid through the core stand-in's network folder ([networkDir]): a file faucet/<payment hash>
 * holding the sats pays the phone's invoice (see stubs/pelriren_ffi). The companion serialises calls.
 */
class StandInWorker(private val network: String, private val networkDir: File?, private val now: () -> Long) {
    var earnedSat = 0L
    var paidOutSat = 0L
    var jobsSettled = 0L
    var payoutRequestSat = 0L
    var spentUsdTotal = 0.0
    var hiredMsatTotal = 0L
    var buyerConfigured = false
    /** Jobs refused because no channel could pay for them; the count stays reported after the earning channel opens. */
    var unpayableRefusals = 0L
    /** The node payouts go to: from the pairing's identity payload, or a rebind. */
    var boundNode: String? = null
    var authority: EnvelopeAuthority = EnvelopeAuthority.NEVER_PUSHED
        private set
    /** Envelope authority pushes received, the envelope screen's and each refresh's money steps' alike. */
    var authorityPushes = 0
        private set
    var identityPubkey: String? = null
        private set
    var running = false
        private set
    private var since = 0L
    private var envelopePushedTs = 0L
    private var lastPayoutTs = 0L
    private var refusal: Triple<String, Long, Long>? = null
    private val paidHashes = mutableSetOf<String>()
    private var pendingRebind: String? = null
    private var openAsked = false
    private var channelOpen = false

    /** Tai earned [sat] on a job. */
    fun earn(sat: Long) {
        earnedSat += sat
        jobsSettled++
    }

    /** The worker asks the phone for an invoice for what it holds unswept. */
    fun requestPayout(sat: Long = earnedSat - paidOutSat) {
        payoutRequestSat = sat
    }

    internal fun approve() {
        pendingRebind?.let { boundNode = it }
        pendingRebind = null
        if (openAsked) channelOpen = true
    }

    fun summary(): JsonObject = obj(
        "ok" to true, "worker_ledger_seen" to true, "jobs_settled" to jobsSettled, "earned_sat" to earnedSat,
        "paid_out_sat" to paidOutSat, "payout_fees_sat" to 0, "unswept_sat" to earnedSat - paidOutSat,
        "spent_usd_total" to spentUsdTotal, "last_payout_ts" to lastPayoutTs, "payout_request_sat" to payoutRequestSat,
        "last_payout_refusal_code" to refusal?.first, "last_payout_refusal_ts" to refusal?.second,
        "last_payout_refusal_sat" to refusal?.third, "envelope_remaining_msat" to authority.remainingMsat,
        "envelope_pushed_ts" to envelopePushedTs, "payout_bound_node_id" to boundNode, "worker_network" to network,
        "hired_msat_total" to hiredMsatTotal, "buyer_configured" to buyerConfigured,
        "unpayable_refusals" to unpayableRefusals, "unpayable_cause" to "no_channel",
    )

    /** `/v1/worker/payout-invoice`: an invoice to pay, an envelope authority, or both. */
    fun payout(body: JsonObject): JsonObject {
        if (body.containsKey("envelope_gen")) {
            val fields = JsonObject(body.filterKeys { it.startsWith("envelope_") && it != "envelope_remaining_msat" })
            val push = EnvelopeAuthority.parsePushFields(fields.toString()) ?: return refuse("envelope_malformed", 0)
            authority = authority.applied(push)
            envelopePushedTs = now()
            authorityPushes++
        }
        val invoice = body.string("invoice") ?: return obj("ok" to true)
        val amount = body.long("amount_sat") ?: 0
        val inv = decodeInvoice(invoice) ?: return refuse("undecodable", amount)
        val bound = boundNode ?: return refuse("payout_node_undeclared", amount)
        return when {
            amount != payoutRequestSat || inv.msat != amount * 1000 -> refuse("amount_mismatch", amount)
            WorkerWire.PAYOUT_MARKER !in inv.memo -> refuse("marker_missing", amount)
            inv.payee != bound -> refuse("destination_mismatch", amount)
            inv.hash in paidHashes -> refuse("already_paid", amount)
            networkDir == null -> refuse("payout_in_flight", amount)
            else -> {
                File(networkDir, "faucet").apply { mkdirs() }.resolve(inv.hash).writeText("$amount")
                paidHashes += inv.hash
                paidOutSat += amount
                payoutRequestSat = 0
                lastPayoutTs = now()
                obj("ok" to true, "stored_invoice" to true)
            }
        }
    }

    private fun refuse(code: String, sat: Long): JsonObject {
        refusal = Triple(code, now(), sat)
        return obj("ok" to false, "reason_code" to code, "stored_invoice" to false)
    }

    /** `/v1/worker/control`: status, start (confirmed) or stop. */
    fun control(body: JsonObject): JsonObject {
        when (body.string("op")) {
            "status" -> Unit
            "start" -> if (body.bool("confirm") == true) { running = true; since = now() } else return obj("ok" to false, "error" to "start needs confirm")
            "stop" -> { running = false; since = now() }
            else -> return obj("ok" to false, "error" to "unknown control op")
        }
        return obj(
            "ok" to true, "state" to if (running) "running" else "stopped", "pid" to (if (running) ProcessHandle.current().pid() else null),
            "since_ts" to since.takeIf { it > 0 }, "worker_config_present" to true, "worker_network" to network,
        )
    }

    /** `/v1/worker/identity`: the wallet-derived worker key, kept once. */
    fun identity(body: JsonObject): JsonObject {
        val secret = body.string("secret_hex")
        val pub = body.string("pubkey_hex")
        if (secret == null || pub == null || !WorkerIdentityWire.isKeyHex(secret) || !WorkerIdentityWire.isKeyHex(pub)) {
            return obj("ok" to false, "error" to "bad identity push: the keys are not 64 lowercase hex")
        }
        if (body.string("derivation") != "nip06-v1") return obj("ok" to false, "error" to "unknown derivation ${body.string("derivation")}")
        val held = identityPubkey
        if (held != null && held != pub) return obj("ok" to false, "error" to "this companion already holds a worker identity ($held)")
        identityPubkey = pub
        return obj("ok" to true, "state" to if (held == null) "stored" else "already-held", "pubkey" to pub)
    }

    /** Op `rebind-payout`: waits for [approve] on the companion's screen. */
    fun rebind(op: JsonObject): JsonObject {
        val node = op.string("payout_node_id")?.takeIf(WorkerWire::looksLikeNodeId)
            ?: return obj("ok" to false, "reason_code" to "rebind_bad_node_id")
        val poll = op.bool("poll") == true
        return when {
            pendingRebind == null && boundNode == node -> obj("ok" to true, "state" to "already-bound")
            pendingRebind == node -> obj("ok" to true, "state" to "confirm-on-companion", "confirm_window_secs" to WINDOW_SECS)
            poll -> obj("ok" to true, "state" to "none")
            else -> {
                pendingRebind = node
                obj("ok" to true, "state" to "confirm-on-companion", "confirm_window_secs" to WINDOW_SECS)
            }
        }
    }

    /** Op `open-earning-channel`: waits for [approve], then the channel stands open. */
    fun openChannel(op: JsonObject): JsonObject = when {
        channelOpen -> obj("ok" to true, "state" to if (op.bool("poll") == true) "open" else "already-open", "capacity_sat" to CHANNEL_SAT, "inbound_sat" to CHANNEL_SAT - PUSH_SAT)
        openAsked || op.bool("poll") != true -> {
            openAsked = true
            obj("ok" to true, "state" to "confirm-on-companion", "confirm_window_secs" to WINDOW_SECS, "local_sat" to CHANNEL_SAT, "push_sat" to PUSH_SAT)
        }
        else -> obj("ok" to true, "state" to "none")
    }

    private class Invoice(val msat: Long, val payee: String, val hash: String, val memo: String)

    /** Reads the core stand-in's invoice: <prefix>[<sats*10>n]1<b32 of payee(33) hash(32) time(8) expiry(4) memo>. */
    private fun decodeInvoice(s: String): Invoice? {
        val sep = s.lastIndexOf('1')
        val prefix = PREFIXES.filter { s.startsWith(it) }.maxByOrNull { it.length } ?: return null
        if (sep < prefix.length) return null
        val amount = s.substring(prefix.length, sep)
        val msat = if (amount.isEmpty()) -1 else amount.removeSuffix("n").toLongOrNull()?.times(100) ?: return null
        var acc = 0
        var bits = 0
        val out = java.io.ByteArrayOutputStream()
        for (c in s.substring(sep + 1)) {
            val v = B32.indexOf(c).takeIf { it >= 0 } ?: return null
            acc = (acc shl 5) or v
            bits += 5
            if (bits >= 8) { bits -= 8; out.write((acc shr bits) and 0xff) }
        }
        val b = out.toByteArray().takeIf { it.size >= 77 } ?: return null
        return Invoice(msat, SessionWire.hex(b.copyOfRange(0, 33)), SessionWire.hex(b.copyOfRange(33, 65)), String(b, 77, b.size - 77, Charsets.UTF_8))
    }

    companion object {
        const val WINDOW_SECS = 120L
        const val CHANNEL_SAT = 200_000L
        const val PUSH_SAT = 0L
        private val PREFIXES = listOf("lnbc", "lntb", "lntbs", "lnbcrt")
        private const val B32 = "qpzry9x8gf2tvdw0s3jn54khce6mua7l"
    }
}
