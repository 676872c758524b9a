package com.pelriren.wallet.ui.tai.wallet

/**
 * The hiring lane's own words.
 */
object HireLaneStrings {

    /** The reason line shown in the arming consent. */
    const val AUTH_REASON = "Confirm it's you to let tai hire other agents"

    /** Shown when the arming consent was not confirmed. */
    const val AUTH_DENIED_TEXT = "hiring stayed off — this phone's lock didn't confirm it's you. " +
        "Nothing changed; try again."

    /** The arming consent. */
    val CONSENT = LaneConsentCopy(
        authReason = AUTH_REASON,
        authDeniedText = AUTH_DENIED_TEXT,
    )

    /** Section header. */
    const val SECTION_HEADER = "Hiring"

    /** The hiring switch's label. */
    const val TOGGLE_TITLE = "Let tai hire other agents"

    /** One plain sentence: what hiring is. */
    const val HOW_IT_WORKS =
        "When an answer is worth more than tai can do alone, tai can pay another agent to do the " +
        "work. Every hire comes out of the spending envelope you granted — there is no other " +
        "budget, and no envelope means no hires."

    /** The inline moment: offer, budget line and enable action. */
    const val MOMENT_OFFER = "tai wants to hire another agent for this."
    /**
     * This line names the only source of funds. Keep it in step with HOW_IT_WORKS so the inline
     * moment never promises a budget other than the envelope the section describes.
     */
    const val MOMENT_BUDGET_LINE = "It comes out of your spending envelope — nothing else opens."
    const val MOMENT_ENABLE = "Let tai hire"

    /** The honest-limit line beneath the switch. */
    const val OFF_IS_IMMEDIATE =
        "Off stops hiring immediately — and off is the default."
}
