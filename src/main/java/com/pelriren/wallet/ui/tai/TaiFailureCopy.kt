package com.pelriren.wallet.ui.tai

import com.pelriren.money.taiFriendlyRoute
import com.pelriren.wallet.ui.tai.worker.WorkerRender

/**
 * The calm, human sentence that replaces a chain of `route: reason`.
 *
 * Kept pure and Android-free.
 */
object TaiFailureCopy {

    /** The class [classOf] reads out of the envelope-gate reason. */
    const val ENVELOPE_CLASS = "envelope"

    /**
     * The exact reason a companion with no granted envelope writes on an
     * `unavailable` attempt, so a phone that never granted is recognised
     * by matching this fixed string.
     */
    const val ENVELOPE_GATE_REASON =
        "hekte: your phone hasn't granted a work envelope yet, so the market " +
            "can't fund this turn \u2014 nothing was posted, nobody was paid"

    /**
     * The noun phrase for that class: naming the real reason AND the
     * consequence (nothing was posted, nobody paid).
     */
    const val ENVELOPE_PHRASE =
        "has no spending envelope from this phone, so no job was posted and " +
            "nobody was paid"

    /** The classes [text] appends [ENVELOPE_REMEDY] to. */
    private val REMEDIED = setOf("envelope", WELCOME_CEILING_CLASS, WELCOME_SPENT_CLASS)

    /**
     * The plain remedy sentence for an envelope failure, located by the
     * Companion screen and the card's own named action ("tai's envelope").
     */
    const val ENVELOPE_REMEDY =
        "Grant tai a spending envelope on the Companion screen: tap " +
            "\"tai's envelope\", then grant it \u2014 a cap in sats, not a key."

    /** The class for a reason that opens with [WELCOME_CEILING_PREFIX]. */
    const val WELCOME_CEILING_CLASS = "welcome-ceiling"

    /** The reason prefix a welcome-ceiling reason opens with; the sat figure follows it. */
    const val WELCOME_CEILING_PREFIX =
        "hekte: this answer would put up to "

    /** The class for a reason that opens with [WELCOME_SPENT_PREFIX]. */
    const val WELCOME_SPENT_CLASS = "welcome-spent"

    /** The reason prefix a welcome-spent reason opens with; the sats left follow it. */
    const val WELCOME_SPENT_PREFIX = "hekte: tai's welcome allowance has "

    /** The shared phrase for both welcome classes when no figure is readable. */
    const val WELCOME_PHRASE = "said a welcome answer doesn't cover this one"

    /** The longest span [duration] formats: 366 days, in seconds. */
    const val MAX_FORMATTABLE_SECS = 366L * 24L * 60L * 60L

    /** The sat-aware line for a welcome-ceiling reason that carries its figure. */
    fun welcomeCeilingPriced(quoteSat: Long): String =
        "said no — this answer would need up to ${satsGrouped(quoteSat)} sats, " +
            "more than a welcome answer covers"

    /** The sat-aware line for a welcome-spent reason that carries its figure. */
    fun welcomeSpentPriced(leftSat: Long): String =
        "said your welcome allowance has ${satsGrouped(leftSat)} sats left — " +
            "less than this answer needs"

    /**
     * The sat figure right after [prefix] in the trimmed [reason]: its
     * leading digit run, or null when the reason doesn't open with [prefix],
     * no digit follows, or the run is longer than 15 digits.
     */
    fun satFigure(prefix: String, reason: String): Long? {
        // Trimmed so stray leading whitespace does not defeat the prefix match.
        val leaf = reason.trim()
        if (!leaf.startsWith(prefix)) return null
        val digits = leaf.substring(prefix.length).takeWhile { it in '0'..'9' }
        // At most 15 digits is 999,999,999,999,999, well inside Long, so toLongOrNull cannot
        // overflow here. A longer run gives null and the plain phrase instead. Example: prefix
        // then "1500 sats" gives 1500.
        if (digits.isEmpty() || digits.length > 15) return null
        return digits.toLongOrNull()
    }

    /**
     * The failure class for one attempt; an `unavailable` attempt is
     * re-read from its reason so the envelope gate and the welcome
     * allowance get their own classes.
     */
    fun classOf(attempt: TaiAttempt): String {
        // Only `unavailable` attempts are re-read. Every other class passes through unchanged.
        if (attempt.failClass != "unavailable") return attempt.failClass
        val reason = attempt.reason.trim()
        return when {
            // The match is exact after trimming, so any change to the gate wording leaves the
            // attempt classed as plain `unavailable`.
            reason == ENVELOPE_GATE_REASON -> ENVELOPE_CLASS
            reason.startsWith(WELCOME_CEILING_PREFIX) -> WELCOME_CEILING_CLASS
            reason.startsWith(WELCOME_SPENT_PREFIX) -> WELCOME_SPENT_CLASS
            else -> attempt.failClass
        }
    }

    /**
     * The sentence a user reads when every route fell through. Never raw
     * keys, never a stack trace; envelope and welcome classes end with
     * [ENVELOPE_REMEDY].
     */
    fun text(attempts: List<TaiAttempt>): String {
        // An empty list can only mean no routes were configured, not that every route failed.
        if (attempts.isEmpty()) {
            return "I couldn't answer — your companion has no routes configured. " +
                "Add one to its config on your Mac."
        }
        // Classes are computed once, and classes[i] stays paired with attempts[i] by position.
        val classes = attempts.map(::classOf)
        val clauses = attempts.mapIndexed { i, a ->
            "${taiFriendlyRoute(a.route)} ${phrase(classes[i], a.reason)}"
        }.joinToString("; ")
        // The remedy is appended at most once, however many attempts need it.
        val remedy = if (classes.any { it in REMEDIED }) " $ENVELOPE_REMEDY" else ""
        return "I couldn't answer — $clauses. Your message is kept.$remedy"
    }

    private fun satsGrouped(sat: Long): String = WorkerRender.grouped(sat)

    /** The calm noun phrase for one class. */
    fun phrase(failClass: String): String = when (failClass) {
        ENVELOPE_CLASS -> ENVELOPE_PHRASE
        "budget" -> "was refused by your budget"
        "unavailable" -> "wasn't reachable"
        WELCOME_SPENT_CLASS, WELCOME_CEILING_CLASS -> WELCOME_PHRASE
        "fatal" -> "failed (check its key or config on your Mac)"
        "quota" -> "was out of quota"
        else -> "failed ($failClass)"
    }

    /**
     * The reason-shaded phrase: a welcome class whose reason carries a sat
     * figure gets the priced line; everything else gets [phrase].
     */
    fun phrase(failClass: String, reason: String): String {
        // The priced line is used only when a figure is readable. Otherwise it falls back to
        // WELCOME_PHRASE.
        if (failClass == WELCOME_CEILING_CLASS) {
            satFigure(WELCOME_CEILING_PREFIX, reason)?.let { return welcomeCeilingPriced(it) }
        }
        if (failClass == WELCOME_SPENT_CLASS) {
            satFigure(WELCOME_SPENT_PREFIX, reason)?.let { return welcomeSpentPriced(it) }
        }
        return phrase(failClass)
    }

    /**
     * The line shown when no answer came back after [waitedSecs]; when
     * waiting stopped before the companion's declared per-turn budget,
     * it names that budget.
     */
    fun timedOutText(waitedSecs: Long, declaredBudgetSecs: Long?): String {
        val heard = "I haven't heard back from your companion in ${duration(waitedSecs)}"
        // The null check also lets declaredBudgetSecs be passed to duration below as a non-null
        // Long.
        if (TaiTimeouts.gaveUpEarly(waitedSecs, declaredBudgetSecs) && declaredBudgetSecs != null) {
            return heard + ", and I stopped waiting — it told me a turn could take up to " +
                duration(declaredBudgetSecs) +
                ", which is longer than I'll hold a message open. Your message is kept; " +
                "try again, or give it a shorter limit or fewer answer sources on your Mac."
        }
        return "$heard — it may still be working on this, or it may have stopped. Your message is kept."
    }

    /**
     * [secs] in seconds below two minutes, then whole minutes below two
     * hours, then whole hours, rounding up; clamped to 0..[MAX_FORMATTABLE_SECS].
     */
    fun duration(secs: Long): String {
        // Negative input reads "0 seconds". The upper clamp keeps the round-up additions below far
        // from overflow.
        val clamped = secs.coerceIn(0L, MAX_FORMATTABLE_SECS)
        // Below 120 s the exact count is shown, singular only for 1.
        if (clamped < 120L) {
            return "$clamped second" + (if (clamped == 1L) "" else "s")
        }
        if (clamped < 7200L) {
            // Rounds up: 121 s gives 3 minutes, and 7199 s gives 120 minutes.
            return "${(clamped + 59L) / 60L} minutes"
        }
        // Rounds up: 7200 s gives 2 hours, 7201 s gives 3 hours, and the clamp caps this at 8784
        // hours.
        return "${(clamped + 3599L) / 3600L} hours"
    }
}
