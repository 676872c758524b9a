package com.pelriren.wallet.ui.tai.worker

/** User-visible text for tai's spending envelope. */
object EnvelopeStrings {
    const val SCREEN_TITLE = "Envelope"
    const val EMPTY_STATE =
        "tai has no spending envelope. Until you grant one, tai cannot spend anything — " +
        "earning and answering work without it."
    const val HOW_IT_WORKS =
        "An envelope is a cap, not a key: tai may draw up to this many sats for the purpose " +
        "you name, and nothing more. It never opens the rest of your wallet."
    const val GRANT_BUTTON = "Grant with your phone's lock"
    const val REMAINING_LABEL = "Remaining"
    const val AMOUNT_LABEL = "Amount (sats)"
    const val PERIOD_LABEL = "Renews"
    const val PURPOSE_LABEL = "Purpose"
    const val PURPOSE_PLACEHOLDER = "e.g. overnight jobs"
    /**
     * The when has no else branch, so adding an EnvelopePeriod entry stops this compiling until it
     * gets a note.
     */
    fun periodNote(period: EnvelopePeriod): String = when (period) {
        EnvelopePeriod.PER_DAY -> "renews at midnight"
        EnvelopePeriod.ONE_SHOT -> "one-shot — spent is spent"
    }
    const val REDUCE_BUTTON = "Reduce — no confirmation needed"
    const val REVOKE_BUTTON = "Revoke envelope"
    const val REVOKE_EXPLAINER =
        "Revoking is immediate: the very next draw is refused. The history below stays — " +
        "revoking never erases what was drawn."
    const val NO_DRAWS_YET = "Nothing drawn yet — tai hasn't spent from this envelope."
    const val FOOT_CAPTION = "phone-local · a cap, not a key · every draw is recorded here."

    /** Row title for every [EnvelopeSealRow.Kind] (DRAW/REFUND carry their purpose in the row
     *  itself; an empty purpose falls back to a short kind word here). */
    fun rowTitle(row: EnvelopeSealRow): String = when (row.kind) {
        // The four envelope-change kinds ignore the row's purpose and always show a fixed title.
        EnvelopeSealRow.Kind.GRANTED -> "envelope granted"
        EnvelopeSealRow.Kind.RAISED -> "envelope raised"
        EnvelopeSealRow.Kind.REDUCED -> "envelope reduced"
        EnvelopeSealRow.Kind.REVOKED -> "envelope revoked"
        EnvelopeSealRow.Kind.DRAW -> row.purpose.ifEmpty { "draw" }
        EnvelopeSealRow.Kind.REFUND -> row.purpose.ifEmpty { "refund" }
    }

    const val AUTH_REASON = "Confirm it's you to let tai spend from this wallet"
    /**
     * The wording says the envelope is unchanged and nothing was granted.
     */
    const val AUTH_DENIED_TEXT =
        "the envelope didn't change — this phone's lock didn't confirm it's you. Nothing was " +
        "granted; try again."
    /**
     * The phone-side change has already stood when this is shown. Only the companion may still act
     * on the older amount.
     */
    const val COMPANION_NOT_TOLD_TEXT =
        "this phone's envelope is updated, but tai's companion didn't answer — it may still be " +
        "spending against the last amount it heard. Open tai's ledger screen when the Mac is " +
        "reachable, or run `pelriren-companion unpair` on the Mac to cut it off entirely."
    /**
     * Keeps to the button texts: grant and raise name the phone's lock, and reduce says no
     * confirmation is needed.
     */
    const val AUTH_ASYMMETRY =
        "Granting or raising asks this phone's lock. Reducing or revoking is instant — taking " +
        "money off the table never needs permission."

    const val RAISE_BUTTON = "Raise with your phone's lock"

    const val SECTION_HEADER = "tai's envelope"
    const val SECTION_ROW_NONE = "No spending envelope — tai can't spend"
    const val SECTION_ROW_GRANT_DOOR =
        "Tap to grant one — an amount in sats, per day or one-shot, confirmed with this " +
        "phone's lock."

    /**
     * The note says nothing was changed.
     */
    const val EMPTY_AMOUNT_NOTE = "type an amount in sats first — nothing was changed."

    /** Model spend and hire spend in the current window, shown side by side rather than added. */
    fun drawnByKindLine(modelMsat: Long, hireMsat: Long): String {
        val model = EnvelopeRender.sats(modelMsat)
        val hire = EnvelopeRender.sats(hireMsat)
        return "this window: $model sats on models · $hire sats hiring agents"
    }

    /** Tag next to each draw row's purpose, naming which kind of spend it was —
     *  same two kinds as [drawnByKindLine]. */
    fun debitTag(kind: EnvelopeDebitKind): String = when (kind) {
        EnvelopeDebitKind.MODEL -> "model spend"
        EnvelopeDebitKind.HIRE -> "hired another agent"
    }

    /** Purposes written on draw rows for hire spend and model spend. */
    const val HIRE_DRAW_PURPOSE = "tai hired another agent"
    const val MODEL_DRAW_PURPOSE = "tai's worker · model spend"
}
