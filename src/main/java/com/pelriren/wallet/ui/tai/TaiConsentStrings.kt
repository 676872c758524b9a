/*
 * Holds the fixed English copy for the consent screen and builds the clause list for a road.
 * clauses returns six strings in a fixed order, and only the spending wording changes: Hosted
 * promises a tap to approve each payment, McpDoor spends without asking up to a daily cap.
 */
package com.pelriren.wallet.ui.tai

/** The consent screen's copy. */
object TaiConsentStrings {
    const val TITLE = "What happens in your name"
    const val ACCEPT = "I understand"
    const val DECLINE = "Not now"
    /**
     * Only the label; where it leads is whatever the caller's onOpenPrivacy opens.
     */
    const val PRIVACY_LINK = "Read section 4 of the privacy policy"

    // The six clauses; only the spend clause depends on the road.
    const val READS_IN_THE_CLEAR =
        "tai answers through a companion we run for you, and " +
            "that companion reads your messages in the clear."
    const val MEMORY_ON_OUR_BOX =
        "It keeps your chat, and the facts you ask tai to " +
            "remember, on our machine until you erase them."
    const val PUBLIC_BOARD =
        "When tai hires help, it posts the job on a public " +
            "board that anyone can read, signed with a key we " +
            "make for you."
    const val SPEND_HOSTED =
        "It spends only the sats you budget, and on this " +
            "phone you tap to approve every payment."
    const val SPEND_MCP_DOOR =
        "It spends only the sats you budget, and on this " +
            "road the assistant spends without asking you again " +
            "— up to the daily cap you set."
    const val WELCOME_POT =
        "Your first answers are on us, from a welcome pot we " +
            "fund — after that you pay for what you use."
    const val HOW_TO_LEAVE =
        "You can leave whenever you like: Erase everything " +
            "wipes the chat, the memory and the key we made — " +
            "from our machine and from this phone."

    /**
     * The when has no else, so adding a case to TaiConsentRoad stops this compiling until that
     * road gets its own spend clause.
     */
    fun clauses(road: TaiConsentRoad): List<String> = buildList {
        add(READS_IN_THE_CLEAR)
        add(MEMORY_ON_OUR_BOX)
        add(PUBLIC_BOARD)
        // Fourth place; for example McpDoor gives SPEND_MCP_DOOR between PUBLIC_BOARD and
        // WELCOME_POT.
        add(
            when (road) {
                TaiConsentRoad.Hosted -> SPEND_HOSTED
                TaiConsentRoad.McpDoor -> SPEND_MCP_DOOR
            },
        )
        add(WELCOME_POT)
        add(HOW_TO_LEAVE)
    }
}
