package com.pelriren.wallet.ui.tai.wallet

/**
 * One wallet ledger entry: a common spine ([id], [kind], [ts], [title])
 * plus its amount lines and an optional detail.
 */
data class WalletLedgerEntry(
  /** Stable key of the entry. */
  val id: String,
  val kind: Kind,
  /** Timestamp of the entry. */
  val ts: Long,
  val title: String,
  /** Amount facts, one per line. */
  val amountLines: List<String>,
  /** Optional extra detail. */
  val detail: String?,
) {
  /**
   * Adding a kind makes exhaustive `when` expressions over Kind fail to compile until the new kind
   * is handled.
   */
  enum class Kind {
    MODEL_TURN,
    LSP_FEE,
    HEKTE_INCOME,
  }
}
