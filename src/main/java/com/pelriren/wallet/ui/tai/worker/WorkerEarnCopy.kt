package com.pelriren.wallet.ui.tai.worker

import com.pelriren.money.isolatedChatSpan

/**
 * The worker-control lane's plain words — pure functions of a worker state into
 * one sentence.
 *
 * Every curated string is spelled here; the one place the Mac's own words may reach
 * the screen goes through [refusalForGlass], which replaces a sentence that
 * [WorkerGlass] flags as carrying machine detail.
 */
internal object WorkerEarnCopy {

    /** The switch's header — this lane's name, not the Mac's. */
    const val SECTION_HEADER = "tai earns"

    /**
     * The one-sentence reading of [s]'s run state. [now] is in seconds since the
     * Unix epoch; [dayText] renders an epoch-seconds timestamp as a day.
     */
    fun statusLine(
        s: WorkerControlStatus,
        now: Long = System.currentTimeMillis() / 1000,
        dayText: (Long) -> String,
    ): String = when (val st = s.state) {
        // A null, zero or negative sinceTs falls back to the plain running line, rather than
        // timing from the epoch.
        WorkerControlStatus.RunState.Running ->
            s.sinceTs?.takeIf { it > 0 }?.let { "earning — tai's worker ${sinceText(it, now, dayText)}." }
                ?: "earning — tai's worker is running."
        // A worker started elsewhere is reported as running but outside this switch's control, so
        // the text sends the user to where it was started.
        WorkerControlStatus.RunState.RunningExternal ->
            "earning — tai's worker is running, but it was started outside this app (from a terminal). " +
                "This switch can't stop that one; stop it where it was started."
        WorkerControlStatus.RunState.Stopped ->
            "not earning — tai's worker is off."
        WorkerControlStatus.RunState.Failed -> {
            val code = s.exitCode
            // The exit code is named only when the status carries one; otherwise the sentence
            // omits it.
            if (code != null) {
                "not earning — tai's worker stopped on its own (exit $code). " +
                    "Turn earning on to start it again."
            } else {
                "not earning — tai's worker stopped on its own. " +
                    "Turn earning on to start it again."
            }
        }
        is WorkerControlStatus.RunState.Unknown -> {
            // An empty raw state gets the sentence saying no state was given. A non-empty one is
            // quoted back, so the unrecognised value is visible.
            if (st.raw.isEmpty()) {
                "tai's companion refused this switch and didn't say whether the worker is running."
            } else {
                "tai's companion reported a state this app doesn't recognise " +
                    "(\"${st.raw}\") — update one of them before trusting this switch."
            }
        }
    }

    /** The confirmation sheet's title — the turn-on question itself. */
    const val CONFIRM_TITLE = "Turn on earning?"

    /**
     * The plain-sentence truth of what taking the switch means: tai both earns and
     * spends from the spending envelope.
     */
    const val CONFIRM_MESSAGE =
        "tai will take paid jobs on its own and spend from your spending envelope to " +
            "do them. You can turn this off any time."

    /** The sheet's primary action and cancel. */
    const val CONFIRM_ACTION = "Turn on earning"
    const val CONFIRM_CANCEL = "Cancel"

    /** The reason shown when the phone's lock is asked to confirm turning earning on. */
    const val AUTH_REASON = "Confirm it's you to let tai earn and spend from your spending envelope"

    /** The phone's lock did not confirm the user, so nothing was started. */
    const val AUTH_DENIED_TEXT =
        "earning stayed off — this phone's lock didn't confirm it's you. Nothing was started; try again."

    /** The switch's own caption — says what flipping it does, without repeating the header. */
    const val TOGGLE_TITLE = "Earn while you sleep"
    const val TOGGLE_CAPTION = "tai takes small paid jobs when you're not using it — you set the spending cap"

    /** A reconcile is in flight — neither read nor moved yet. */
    const val ASKING = "Asking tai's companion…"

    /** No companion is paired, so there is no switch to control. */
    const val UNPAIRED = "Pair tai's companion to control earning."

    // ── Where the switch could not be asked at all — each its own truth ──

    /** The Mac refused this phone; the fix is to forget the companion and pair again. */
    const val BOND_REFUSED =
        "your Mac didn't accept this phone — the earning switch can't see or change anything " +
            "until you forget the companion here and pair again."

    /**
     * This phone's secure store refused, so the switch goes visibly off rather than
     * drawing the same line it draws for "couldn't reach your Mac".
     */
    const val PHONE_REFUSED =
        "this phone's secure store refused to ask — the earning switch can't see or " +
            "change anything until it does. If your screen lock or fingerprint changed " +
            "recently, pair with your Mac again."

    /** Silence or road failure: no answer at all. */
    const val UNREACHABLE =
        "tai's companion didn't answer — the earning switch can't see or change anything right now."

    /** Something answered, but not in a shape this app can use. */
    const val BAD_REPLY =
        "something answered at your companion's address, but not in a shape this app could trust — the " +
            "earning switch can't see or change anything right now."

    /** The companion refused and gave no words this app could show. */
    const val REFUSED_WITHOUT_WORDS =
        "tai's companion refused, and said nothing this app could show — its own log has the reason."

    /** Stands in for a refusal sentence that carries a note about the Mac itself. */
    const val REFUSED_WITH_MACHINE_NOTE =
        "tai's companion refused — the reason is a note about the Mac itself, kept in the companion's own log there."

    /** The worker-config note says there is no config yet. */
    const val CONFIG_NOT_SET_UP =
        "tai's worker has no config on the companion yet — set one up on the Mac before turning earning on."

    /** The worker-config note mentions the `[worker]` section — earning isn't enabled in the Mac's config. */
    const val CONFIG_NO_WORKER_SECTION =
        "tai's worker isn't switched on in the Mac's config yet — earning is opt-in there before it can be turned on here."

    /** Any other worker-config note — the config couldn't be read. */
    const val CONFIG_UNREADABLE =
        "tai's worker config on your Mac couldn't be read — the companion's own log there says why."

    /**
     * Maps the Mac's own worker-config note ([WorkerControlStatus.workerConfigError])
     * onto this lane's curated sentence, or null when there is no note. A note that
     * is not recognised falls to [CONFIG_UNREADABLE].
     */
    fun configNote(raw: String?): String? {
        // A null, empty or whitespace-only note returns null, so no config line is shown. For
        // example, "  " gives null.
        val note = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        return when {
            // The prefix test runs first and ignores case. The "[worker]" test is a case-sensitive
            // substring match. So "No worker config ... [worker]" still reads as not set up.
            note.startsWith("no worker config", ignoreCase = true) ->
                CONFIG_NOT_SET_UP
            note.contains("[worker]") -> CONFIG_NO_WORKER_SECTION
            else -> CONFIG_UNREADABLE
        }
    }

    /** True when the summary shows nonzero earned sats; an absent summary reads false. */
    fun paidOnce(summary: WorkerSummary?): Boolean = (summary?.earnedSat ?: 0L) > 0L

    /** What must be in place on the Mac before a job can pay. */
    const val EARN_NEEDS =
        "To get paid, tai's companion needs a private channel to pelriren's lane with some balance " +
            "pushed to the lane's side, and to stay connected to the network."

    /**
     * The prereq line: null once the worker has been paid, and null while the worker
     * is not earning and its config note already explains why.
     */
    fun earnNeedsLine(status: WorkerControlStatus, paidOnce: Boolean): String? {
        // Being paid once wins over everything else: no prereq line at all.
        if (paidOnce) return null
        // The config note replaces the prereq line only while the worker is not earning. A running
        // worker still shows the prereq line even if a config note exists.
        if (!status.state.isEarning && configNote(status.workerConfigError) != null) return null
        return EARN_NEEDS
    }

    /** `since` is seconds since the Unix epoch, compared against the phone's clock. */
    fun sinceText(since: Long, now: Long, dayText: (Long) -> String): String {
        // A negative elapsed means since is ahead of the phone's clock. Naming the day avoids
        // printing a negative duration.
        val elapsed = now - since
        return when {
            elapsed < 0 -> "has been running since ${dayText(since)}"
            elapsed < 60 -> "started just now"
            elapsed < 3600 -> {
                // Integer division floors: 119 s reads "1 minute", and 3599 s reads "59 minutes".
                val m = elapsed / 60
                "started $m minute${if (m == 1L) "" else "s"} ago"
            }
            // Exactly 86_400 s or more falls through to naming the day.
            elapsed < 86_400 -> {
                // Also floored: 7199 s reads "1 hour", and 86_399 s reads "23 hours".
                val h = elapsed / 3600
                "started $h hour${if (h == 1L) "" else "s"} ago"
            }
            // Older than a day (or a since in the future): name the day instead of a duration.
            else -> "has been running since ${dayText(since)}"
        }
    }

    /**
     * The refusal sentence as it may be shown: one that [WorkerGlass] flags as
     * carrying machine detail is replaced by [REFUSED_WITH_MACHINE_NOTE].
     */
    fun refusalForGlass(sentence: String): String =
        if (WorkerGlass.carriesMachineDress(sentence)) REFUSED_WITH_MACHINE_NOTE else sentence

    /**
     * The one-line warning that the worker's network and this wallet's disagree. The
     * worker's value goes through [isolatedChatSpan] so a long value cannot displace
     * the rest of the line.
     */
    fun networkWarning(worker: String, wallet: String): String =
        "tai's worker earns on ${isolatedChatSpan(worker, 32)} and this wallet " +
            "lives on $wallet — it can work, but what it earns can't reach this wallet."
}
