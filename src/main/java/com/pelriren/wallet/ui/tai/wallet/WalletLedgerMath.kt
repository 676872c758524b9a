package com.pelriren.wallet.ui.tai.wallet

import com.pelriren.money.TaiRouteLabel
import java.util.Locale

/**
 * Pure ledger arithmetic for the wallet's ledger view.
 */
object WalletLedgerMath {

    /** Caption printed under the ledger stats. */
    const val FOOT_CAPTION = "computed on this phone · nothing left it."

    /** Resolves the period to a time window, falling back to all time. */
    private fun window(
        period: WalletLedgerPeriod,
        calendar: WalletCalendar,
    ): WalletWindow {
        // An unresolved period name falls back to all time, so the ledger shows every row rather
        // than none.
        val window: WalletWindow? = calendar.relativeInterval(period.relativeName)
        return window ?: WalletWindow.ALL
    }

    fun stats(
        tables: WalletTables,
        period: WalletLedgerPeriod,
        calendar: WalletCalendar,
    ): WalletLedgerStats {
        val window = window(period, calendar)
        val spend = tables.aiSpend.filter { row ->
            window.contains(row.ts) && row.status == "succeeded"
        }
        val receiveFees = tables.lspFees.filter { row ->
            window.contains(row.ts) && row.status == "succeeded"
        }
        val arrived = tables.aiIncome.filter { row ->
            window.contains(row.ts) && row.status == "succeeded"
        }
        return WalletLedgerStats(
            earnedMsat = saturatingSum(arrived),
            spendUsd = spend.mapNotNull { it.usd }.sum(),
            spendMsat = saturatingSum(spend),
            feesMsat = saturatingSum(receiveFees),
            entryCount = spend.size + receiveFees.size + arrived.size,
        )
    }

    /** Sum of the rows' msat amounts, clamped to the `Long` range instead of wrapping. */
    fun saturatingSum(rows: List<WalletRow>): Long =
        rows.fold(0L) { total, row -> row.msat?.let { saturatingAdd(total, it) } ?: total }

    /** What was skimmed from succeeded inbound Hekte task payments in the window, in millisatoshi,
     *  saturating at `Long.MAX_VALUE`. */
    fun incomeLaneFeeMsat(
        payments: List<WalletPaymentRecord>,
        localNotes: Map<String, String>,
        period: WalletLedgerPeriod,
        calendar: WalletCalendar,
    ): Long {
        val window = window(period, calendar)
        return payments.fold(0L) { total, record ->
            val skim = record.skimmedMsat
            if (
                record.inbound &&
                record.status == "succeeded" &&
                window.contains(record.unixTimestamp) &&
                WalletProjections.hekteTaskLabel(WalletProjections.selfNote(record, localNotes))
                    != null &&
                skim != null &&
                skim > 0L
            ) {
                // Unlike the receive-fee entries, a zero skim never counts here because it must be
                // strictly positive.
                saturatingAdd(total, skim)
            } else {
                total
            }
        }
    }

    /** Web searches performed in the window, counted from the recorded turns. */
    fun searchCount(seals: List<WalletLedgerSeal>, period: WalletLedgerPeriod, calendar: WalletCalendar): Long {
        val window = window(period, calendar)
        return seals.fold(0L) { total, seal ->
            val cost = seal.cost ?: return@fold total
            if (!window.contains(seal.ts)) return@fold total
            // A turn cost with no webSearches value counts as zero searches.
            val web = cost.webSearches ?: 0L
            saturatingAdd(total, web)
        }
    }

    /** USD estimate formatted with two decimals and an explicit "est.". */
    fun usdText(usd: Double): String = String.format(Locale.ROOT, "$%.2f est.", usd)

    /** Pluralized search count; `null` at zero so the line isn't printed. */
    fun searchesText(n: Long?): String? {
        val count = n ?: 0L
        // Negative counts also return null, so no line is printed.
        if (count <= 0L) return null
        return if (count == 1L) "1 search" else "$count searches"
    }

    /** The scrollable list under the stats, newest first. Only succeeded payments are listed. */
    fun entries(
        seals: List<WalletLedgerSeal>,
        payments: List<WalletPaymentRecord>,
        period: WalletLedgerPeriod,
        calendar: WalletCalendar,
        localNotes: Map<String, String> = emptyMap(),
    ): List<WalletLedgerEntry> {
        val window = window(period, calendar)
        val out = mutableListOf<WalletLedgerEntry>()
        for (seal in seals) {
            val c: WalletTurnCost = seal.cost
                ?: continue
            // Empty costs are never listed. firstRecordedSpend ignores them too.
            if (c.isEmpty()) continue
            if (!window.contains(seal.ts)) continue
            val amounts = mutableListOf<String>()
            // Welcome-funded turns show only this text, even if a usd estimate or paid amount is
            // set.
            if (c.welcomeFunded) {
                amounts += "on us — a welcome answer"
            } else {
                c.usdEstimate?.let { amounts += usdText(it) }
                c.paidMsat?.let { amounts += WalletRender.chargeText(it) }
            }
            // A missing or unparseable route falls back to "model turn".
            val name: String = seal.route?.let { raw ->
                val label = TaiRouteLabel.parse(raw)
                label?.friendlyName
            } ?: "model turn"
            out += WalletLedgerEntry(
                id = "turn-${seal.id}",
                kind = WalletLedgerEntry.Kind.MODEL_TURN,
                ts = seal.ts,
                title = name,
                amountLines = amounts,
                detail = searchesText(c.webSearches),
            )
        }
        for (payment in payments) {
            if (payment.status != "succeeded") continue
            if (!window.contains(payment.unixTimestamp)) continue
            val fee = payment.skimmedMsat
            // A zero fee is still listed. This applies to inbound and outbound payments alike.
            if (fee != null && fee >= 0) {
                out += WalletLedgerEntry(
                    id = "fee-${payment.key}",
                    kind = WalletLedgerEntry.Kind.LSP_FEE,
                    ts = payment.unixTimestamp,
                    title = "receive fee",
                    amountLines = listOf(WalletRender.chargeText(fee)),
                    detail = null,
                )
            }
            // One payment can produce both a fee entry and an income entry. The "fee-" and
            // "income-" key prefixes keep them distinct.
            if (payment.inbound) {
                val self = WalletProjections.selfNote(payment, localNotes)
                val task = WalletProjections.hekteTaskLabel(self)
                val msat = payment.amountMsat
                if (task != null && msat != null && msat >= 0) {
                    out += WalletLedgerEntry(
                        id = "income-${payment.key}",
                        kind = WalletLedgerEntry.Kind.HEKTE_INCOME,
                        ts = payment.unixTimestamp,
                        title = task,
                        amountLines = listOf(WalletRender.satsText(msat)),
                        detail = null,
                    )
                }
            }
        }
        // The sort is stable, so entries with equal timestamps keep insertion order: turns come
        // before payments.
        return out.sortedByDescending { it.ts }
    }

    /** Earliest time the ledger has any spend record for, or `null` if it has none yet. */
    fun firstRecordedSpend(seals: List<WalletLedgerSeal>): Long? =
        seals.filter { seal ->
            val cost = seal.cost
            cost != null && !cost.isEmpty()
        }.minOfOrNull { seal -> seal.ts }

    /** True once any income row has succeeded. */
    fun incomeEverSeen(
        payments: List<WalletPaymentRecord>,
        localNotes: Map<String, String> = emptyMap(),
    ): Boolean =
        WalletProjections.incomeRows(payments, localNotes).any { it.status == "succeeded" }

    /** Shown while no Hekte income has been identified yet. */
    const val INCOME_COMING_SENTENCE =
        "Hekte income appears here once settlements identify themselves."

    /**
     * Saturating addition: clamps to `Long.MAX_VALUE` or `Long.MIN_VALUE` instead of wrapping.
     */
    fun saturatingAdd(acc: Long, m: Long): Long {
        // Example: Long.MAX_VALUE + 1 wraps to Long.MIN_VALUE. Both xors are then negative, so the
        // result clamps to Long.MAX_VALUE.
        val sum = acc + m
        // Signed overflow iff the operands share a sign and the sum's sign differs.
        return if ((acc xor sum) and (m xor sum) < 0) {
            // Overflow needs operands of the same sign, so the sign of m gives the clamp
            // direction.
            if (m > 0) Long.MAX_VALUE else Long.MIN_VALUE
        } else sum
    }
}
