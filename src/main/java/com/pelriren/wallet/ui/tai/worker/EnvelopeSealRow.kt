package com.pelriren.wallet.ui.tai.worker

/**
 * One row of the envelope's seal ledger: a grant change, a draw or a refund. Amounts are msat and
 * [ts] is Unix seconds; [remainingMsat] is what the envelope held right after the row.
 */
data class EnvelopeSealRow(
    val id: String,
    val kind: Kind,
    val amountMsat: Long,
    val purpose: String,
    val ts: Long,
    val remainingMsat: Long,
    /** The DRAW row a REFUND returns money to. */
    val refundOf: String? = null,
    /** Which kind of spend a DRAW was; null on other rows and on untagged draws. */
    val debit: EnvelopeDebitKind? = null,
    /** The worker's spend totals this draw sealed up to. */
    val sealedUsdTotal: Double? = null,
    val sealedHireMsatTotal: Long? = null,
) {
    /** The row's kind, with its wire name. */
    enum class Kind(val wire: String) {
        GRANTED("granted"),
        RAISED("raised"),
        REDUCED("reduced"),
        REVOKED("revoked"),
        DRAW("draw"),
        REFUND("refund");

        companion object {
            /** A null or unrecognised wire name yields null. */
            fun fromWire(s: String?): Kind? = entries.find { it.wire == s }
        }
    }
}
