/*
 * Fixed wording for the worker glance card, plus small builders that turn counts, pre-formatted
 * amounts and enum causes into whole sentences. No builder reads state; each one only joins its
 * arguments into a string. Counts take the singular wording only when they are exactly 1. Nullable
 * causes fall back to a generic sentence instead of failing.
 */
package com.pelriren.wallet.ui.tai.worker

import java.util.Locale

/**
 * Wallet-face copy for the worker glance.
 */
object WorkerGlanceCopy {
    /** The card header. */
    const val HEADER = "tai worked"

    const val NO_WORK_YET = "tai hasn't taken any paid work yet."

    const val HIRED_AGENTS = "Hired agents"

    const val PAID_TO_WALLET = "Paid to your wallet"

    /** Label for the model spend — an estimate, never a bill. */
    const val MODEL_SPEND = "Model spend"

    const val EARNED = "Earned"

    const val ROUTING_FEES = "Routing fees"

    const val UNCONFIRMED_PAYOUT = "Unconfirmed payout"

    const val JOBS_DONE = "Jobs done"

    const val LAST_JOB = "Last job"

    const val PNL_BREAKER =
        "Earning is paused: this seat lost money in the last day. It resumes by itself once the day is even."

    // Why the companion could not be asked, or that it is being asked.
    const val UNPAIRED =
        "Pair tai's companion to see the work tai does on its own."
    const val UNREACHABLE =
        "tai's companion didn't answer — work counts are unavailable right now."
    const val BAD_REPLY =
        "something answered at your companion's address, but not in a shape this app could trust — work counts are unavailable until it does."
    const val BOND_REFUSED =
        "your Mac didn't accept this phone — work counts are unavailable until you pair again."
    const val PHONE_REFUSED =
        "this phone's secure store refused to ask — nothing left the device. If your screen lock or fingerprint changed recently, pair with your Mac again."
    const val ASKING = "Asking tai's companion…"
    const val VIA_RELAY = "via relay — slower"

    /**
     * The circuit breaker's standing notice, with the day it tripped when known.
     */
    fun pnlBreaker(sinceText: String?): String =
        PNL_BREAKER + if (sinceText == null) "" else " Paused since $sinceText."

    /**
     * The amount arrives already formatted and is put in front exactly as given, so any digit
     * grouping or rounding comes from the caller.
     */
    fun onTheirWay(satsText: String): String =
        satsText + " sats are on their way to your wallet — the payout completes on tai's next sweep."

    /**
     * Locale.ROOT keeps a dot as the decimal separator whatever the device locale is. For example,
     * 0.126 becomes "$0.13 est."
     */
    fun modelSpend(usd: Double): String = "$%.2f est.".format(Locale.ROOT, usd)

    fun hiredAgents(hiredMsatTotal: Long): String = EnvelopeRender.sats(hiredMsatTotal) + " sats"

    /**
     * Only won == 1 takes "job". So won = 3 with "2,100" gives "tai won 3 jobs and earned 2,100.",
     * and 0 gives "0 jobs".
     */
    fun wonAndEarned(won: Long, satsText: String): String =
        "tai won " + won + " " + (if (won == 1L) "job" else "jobs") + " and earned " + satsText + "."

    /**
     * Won jobs that could not be paid, with the cause only when one is known.
     */
    fun wonUnpaid(count: Long, cause: UnpaidCause?): String {
        // The plural branch also covers 0 and negative counts, giving for example "0 jobs were
        // won".
        val won = if (count == 1L) "1 job was won" else "$count jobs were won"
        // This when is used as an expression over a nullable enum, so the compiler requires every
        // UnpaidCause constant to be covered. A new constant will not compile until it has a
        // sentence here.
        return when (cause) {
            null -> "$won but could not be paid."
            UnpaidCause.NO_ROUTE -> "$won but could not be paid — no route to tai's node."
            UnpaidCause.NO_CAPACITY -> "$won but could not be paid — the buyer's node couldn't cover the amount."
            UnpaidCause.UNKNOWN -> "$won but could not be paid — the buyer's node wouldn't say whether it could."
            UnpaidCause.ESCROW_UNFUNDED -> "$won but could not be paid — the buyer never funded the escrow."
        }
    }

    /**
     * As with the other counters, only exactly 1 reads in the singular.
     */
    fun endedWithoutPayout(count: Long): String =
        if (count == 1L) "1 job ended without a payout." else "$count jobs ended without a payout."

    fun lostAuctions(count: Long): String =
        "tai lost " + count + " " + (if (count == 1L) "auction" else "auctions") + "."

    /**
     * The floor text comes first and the held text second; swapping the arguments would state the
     * wrong amounts without any error.
     */
    fun heldPayday(floorText: String, heldText: String): String =
        "Your first payout lands once tai has earned about " + floorText + "; it's holding " + heldText + "."

    /**
     * The named form of [UnpayableCause]: the standing names the precondition
     * that failed, or a generic notice when the cause is unknown.
     */
    fun unpayableCause(cause: UnpayableCause?): String = when (cause) {
        // With no known cause, the notice still says the market refused payment but names no
        // precondition.
        null ->
            "tai's companion can't be paid yet: the market refused to pay it and " +
                "the reason isn't visible here yet. Let it try the next job."
        UnpayableCause.NO_CHANNEL ->
            "tai's companion can't be paid yet: it has no lightning channel. Open " +
                "one to pelriren's lane to get paid."
        UnpayableCause.NO_INBOUND ->
            "tai's companion can't be paid yet: its channel has no room to receive. " +
                "Open one to pelriren's lane with a push to get paid."
        UnpayableCause.CHANNEL_INACTIVE ->
            "tai's companion can't be paid yet: its channel is offline right now. " +
                "Bring the Mac's node back online to get paid."
        UnpayableCause.NODE_REPORTS_INBOUND ->
            "tai's companion can't be paid yet: the market refused to pay it, " +
                "though its node shows room to receive. Let it try the next job."
        UnpayableCause.NODE_UNREADABLE ->
            "tai's companion can't be paid yet: the market refused to pay it, and " +
                "its node didn't answer when asked. Check its node is running."
    }

    /**
     * The count prefix appears only above 1. For example, count 3 with NO_CHANNEL gives "3 jobs
     * refused — tai's companion can't be paid yet: it has no lightning channel…", while a count of
     * 1, 0 or less gives only the cause sentence.
     */
    fun unpayable(count: Long, cause: UnpayableCause?): String =
        if (count > 1L) count.toString() + " jobs refused — " + unpayableCause(cause)
        else unpayableCause(cause)
}
