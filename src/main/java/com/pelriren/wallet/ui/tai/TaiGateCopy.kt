package com.pelriren.wallet.ui.tai

/**
 * The opt-in gate's promises, set in plain words before the switch.
 *
 * Kept pure and Android-free.
 */
object TaiGateCopy {

    /**
     * Declaration order is not reading order. ORDERED puts EARN before this point.
     */
    const val ANSWERS =
        "Answers come from a companion — one we set up for you, or your own Mac. " +
            "It hires help from the Hekte market and pays in sats."

    const val EARN =
        "A companion on your own Mac can earn bitcoin for you — small paid jobs " +
            "from the Hekte market, sats into this wallet, only when you switch " +
            "it on."

    const val WALLET =
        "Your wallet works fully without tai. Sending, receiving, your keys — " +
            "nothing changes either way."

    const val MEMORY =
        "If you turn it on, what tai remembers is sealed on this phone. You can " +
            "view, edit, delete, or export all of it, anytime."

    /** The four points in reading order. */
    val ORDERED: List<String> = listOf(
        EARN,
        ANSWERS,
        WALLET,
        MEMORY,
    )
}
