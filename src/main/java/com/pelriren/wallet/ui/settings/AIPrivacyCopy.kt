package com.pelriren.wallet.ui.settings

/**
 * Truthful microcopy for the AI feature. The settings screen renders this verbatim; it
 * describes the topology in the user's words — not in vendor or transport vocabulary.
 */
object AIPrivacyCopy {
    /** One calm sentence: the default topology, the explicit escape hatch, the off state. */
    const val SETTINGS_FOOTNOTE =
        "tai is off until you turn it on. Turned on, it answers through a companion — one we run " +
            "for you, or your own Mac if you pair it. Your message, the conversation so far, and the " +
            "facts you asked tai to remember go to that companion, which may hand them to an AI " +
            "provider to write the answer; every answer is marked with where it came from. Your " +
            "balances, amounts, addresses and keys are never part of what is sent. Unpaired, tai " +
            "says it isn't connected instead of inventing an answer."
}
