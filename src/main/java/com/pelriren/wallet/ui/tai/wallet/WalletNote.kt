/*
 * Builds the caption shown under a wallet answer. note substitutes the record's bindings into the
 * template and marks the result DEGRADED when substitution left anything unbound or substituted
 * nothing, and ANSWERED otherwise. A null record or null bindings yields no note.
 */
package com.pelriren.wallet.ui.tai.wallet

data class WalletNote(
    val kind: Kind,
    val summary: String,
    val planJson: String,
) {
    enum class Kind {
        ANSWERED,
        DEGRADED,
    }

    companion object {
        const val ANSWERED_CAPTION: String = "answered from your wallet · nothing left the phone"
        const val DEGRADED_CAPTION: String = "some of this couldn't be answered from your wallet"

        fun note(
            record: WalletRecord?,
            template: String,
        ): WalletNote? = record
            ?.bindings
            ?.let { bindings ->
                val details = WalletRender.substitute(template, bindings)
                val kind = if (details.unbound > 0 || details.substituted == 0) Kind.DEGRADED else Kind.ANSWERED
                WalletNote(kind, if (kind == Kind.ANSWERED) ANSWERED_CAPTION else DEGRADED_CAPTION, record.plan)
            }
    }
}
