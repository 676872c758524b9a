package com.pelriren.wallet.ui.tai

/**
 * Copy for the turn-on-tai surfaces.
 */
internal object TaiTurnOnStrings {
    const val TITLE: String = "Set up tai"
    const val INTRO: String =
        "tai answers through a companion of your own. We're setting one " +
        "up for you — it takes about a minute, and your first answers are on us."
    /**
     * This ends in one ellipsis character, not three dots.
     */
    const val SETTING_UP: String = "setting up your tai…"
    const val TRY_AGAIN: String = "Try again"
    /**
     * Three error messages below tell the user to "pair your own Mac below", so change their
     * wording together with this label.
     */
    const val OWN_MAC_DOOR: String = "I have my own Mac — pair it instead"
    const val SET_UP_EARNING: String = "Set up earning"
    const val START_CHATTING: String = "Start chatting"

    /** The setup service didn't answer — nothing changed on this phone. */
    const val UNREACHABLE: String =
        "couldn't set up your tai — the setup service didn't answer. " +
        "Nothing changed on this phone; try again in a moment, or pair " +
        "your own Mac below."

    /** Version floor: this app is too old for the hosted companion. */
    const val APP_TOO_OLD: String =
        "couldn't set up your tai — this version of the app is too old " +
        "for the hosted companion. Update the app, or pair your own Mac below."

    /** The setup service pointed at an endpoint it doesn't own. */
    const val FOREIGN_ENDPOINT: String =
        "couldn't set up your tai — the setup service pointed at " +
        "somewhere it doesn't own, so nothing was paired. If this keeps " +
        "happening, pair your own Mac below."

    /** The setup service answered with a pairing code this app can't read. */
    const val BAD_BOOTSTRAP: String =
        "the setup service answered, but not with a pairing code this " +
        "app understands — updating this app usually clears it. Nothing " +
        "changed on this phone."

    const val PAIRED_BANNER: String = "Paired — tai can answer now"
}
