package com.pelriren.wallet.ui.tai.wallet

/**
 * The wallet answers section's user-facing strings, kept in one place.
 */
object WalletLaneStrings {
  const val SECTION_HEADER = "Wallet answers"
  const val TOGGLE_TITLE = "Let tai answer from your wallet"

  /**
   * PHRASING_CAVEAT qualifies this promise. Show the two together so the consent text isn't read
   * as covering typed words.
   */
  const val HOW_IT_WORKS =
    "Numbers are computed on this phone. The model sees the shape of " +
      "your question — categories, periods, kinds — never amounts, " +
      "balances, names, or notes from your ledger."

  /**
   * Caveat to the consent words: what the user types still reaches the
   * model as-is; the switch protects the ledger, not the phrasing.
   */
  const val PHRASING_CAVEAT =
    "Your typed words still travel as-is: type a name or a number " +
      "yourself and the model reads it. This switch protects your " +
      "ledger, not your phrasing."

  /**
   * Matches requested(false), which turns the toggle off before the store write finishes.
   */
  const val OFF_IS_IMMEDIATE =
    "Off stops wallet answers immediately — the next message carries no wallet access."

  // In-thread offer to turn wallet answers on; "not now" dismisses it.
  const val MOMENT_OFFER =
    "tai can answer this from your wallet. Numbers are computed on this phone — the model never sees amounts."
  const val MOMENT_ENABLE = "Enable wallet answers"
  const val MOMENT_NOT_NOW = "Not now"

  // Reason shown in the device-auth prompt.
  const val AUTH_REASON = "Confirm it's you to let tai answer from your wallet"

  // Shown when the device-auth check refuses turning on.
  const val AUTH_DENIED_TEXT =
    "wallet answers stayed off — this phone's lock didn't confirm " +
      "it's you. Nothing changed; try again."

  const val COMPANION_NOT_READY =
    "Your paired companion doesn't support wallet answers yet — " +
      "update pelriren-companion on your Mac, and this switch takes " +
      "effect on its own."
}
