package com.pelriren.wallet.ui.tai.worker

/** Kind of a debit row, with its wire name. */
enum class EnvelopeDebitKind(val wire: String) {
  MODEL("model"),
  HIRE("hire");

  companion object {
    /**
     * A null or unrecognised wire name yields null rather than throwing.
     */
    fun fromWire(s: String?): EnvelopeDebitKind? = entries.find { it.wire == s }
  }
}
