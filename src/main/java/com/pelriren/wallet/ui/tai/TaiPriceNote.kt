package com.pelriren.wallet.ui.tai

import com.pelriren.money.TaiRoute
import com.pelriren.wallet.ui.tai.wallet.WalletRender
import com.pelriren.wallet.ui.tai.wallet.WalletTurnCost

/**
 * What a turn **cost the envelope** — the price note the transcript draws
 * under a market-derived turn.
 *
 * Pure data over the turn's [WalletTurnCost].
 */
data class TaiPriceNote(val kind: Kind, val text: String) {
    enum class Kind {
        /** The envelope paid this much for the turn. */
        PAID,

        /** The welcome offer paid: nothing left the envelope. */
        WELCOME,

        /** A market answer whose price hasn't reached this phone yet. */
        SETTLING,
    }

    companion object {
        const val ON_US = "on us — a welcome answer"
        const val SETTLING_TEXT = "a market answer — its price hasn't reached this phone yet"

        const val SUB_SAT_TEXT = "less than 1 sat from your envelope"

        /** `33 sats from your envelope` — singular for one. Anything below a
         *  whole sat reads as sub-sat, never as "0 sats". */
        fun paidText(msat: Long): String {
            // Rounds down, so 1,500 msat reads as 1 sat and 999 msat reads as 0, which shows the
            // sub-sat text. Negative input also reads as sub-sat.
            val sats = msat.floorDiv(1000L)
            if (sats <= 0) return SUB_SAT_TEXT
            return "${WalletRender.grouped(sats)} ${if (sats == 1L) "sat" else "sats"} from your envelope"
        }

        /**
         * The note a turn renders, or null when it has none to make: turns
         * that are not Tai's, turns without a market-derived route, and
         * escalated turns. A market turn without a known price says so
         * ([SETTLING]).
         */
        fun forTurn(turn: TaiTurn): TaiPriceNote? {
            if (turn.role != TaiRole.TAI) return null
            val route = turn.route ?: return null
            if (!TaiRoute.isMarketDerived(route)) return null
            if (turn.escalation != null) return null
            val cost = turn.cost
            // This is checked before the paid amount, so a welcome-funded turn reads as on us even
            // when it carries a paidMsat.
            if (cost != null && cost.welcomeFunded) {
                return TaiPriceNote(Kind.WELCOME, ON_US)
            }
            val paid = cost?.paidMsat
            // A zero or missing paidMsat counts as a price not yet known, so the turn falls
            // through to SETTLING.
            if (paid != null && paid > 0) {
                return TaiPriceNote(Kind.PAID, paidText(paid))
            }
            return TaiPriceNote(Kind.SETTLING, SETTLING_TEXT)
        }
    }
}
