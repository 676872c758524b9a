package com.pelriren.wallet.ui.tai.worker

import java.time.ZoneId
import java.util.UUID

/**
 * Bounded ledger: when the ledger grows past [MAX_ROWS], [compact] first drops stale rows, then
 * rows from before the current window, and finally folds whole requests (a draw plus all its
 * refunds) into one summary row.
 */
object EnvelopeLedgerBound {
    /** Max ledger rows kept by compaction. */
    const val MAX_ROWS = 1024

    /** Rows older than `windowStart − SLACK_SECS` (2 days) are dropped first. */
    const val SLACK_SECS = 172_800L

    /** The fold row's purpose prefix. */
    const val FOLD_PURPOSE = "compacted"

    /** Compacts [blob]; a ledger of at most [MAX_ROWS] rows is returned unchanged. */
    fun compact(blob: EnvelopeBlob, zone: ZoneId, now: Long): EnvelopeBlob {
        var ledger = blob.ledger
        if (ledger.size <= MAX_ROWS) return blob
        val grant = blob.grant
        // With no grant the window start is Long.MAX_VALUE, so every row counts as both stale and
        // before the window.
        val windowStart = grant?.let { EnvelopeMath.windowStart(it, zone, now) } ?: Long.MAX_VALUE
        // Example: a window start of 1_000_000 makes rows below 827_200 stale.
        val staleBelow = if (windowStart != Long.MAX_VALUE) windowStart - SLACK_SECS else Long.MAX_VALUE

        // Stale rows, oldest first, only as many as the excess.
        val evictStale = ledger.size - MAX_ROWS
        // Example: 1030 rows give an excess of 6, so at most the 6 oldest stale rows are dropped.
        ledger = dropOldest(ledger, evictStale) { it.ts < staleBelow }
        if (ledger.size - MAX_ROWS <= 0) return EnvelopeBlob(grant, ledger)

        // Then rows from before the current window, oldest first.
        ledger = dropOldest(ledger, ledger.size - MAX_ROWS) { it.ts < windowStart }
        if (ledger.size - MAX_ROWS <= 0) return EnvelopeBlob(grant, ledger)

        // Finally fold whole requests (draw + all its refunds), oldest request first.
        return EnvelopeBlob(grant, fold(ledger, ledger.size - MAX_ROWS))
    }

    /** Drops up to [n] rows that satisfy [eligible], oldest first. */
    private fun dropOldest(
        ledger: List<EnvelopeSealRow>,
        n: Int,
        eligible: (EnvelopeSealRow) -> Boolean,
    ): List<EnvelopeSealRow> {
        if (n <= 0) return ledger
        val victims = ledger.filter(eligible).sortedBy { it.ts }.take(n)
        // Rows are removed by id, so every row that shares a victim's id goes with it.
        val victimIds = victims.map { it.id }.toHashSet()
        return ledger.filterNot { it.id in victimIds }
    }

    /** Rows a predecessor-turned-fold row STANDS FOR (parse the `compacted · N rows` marker). */
    private fun foldCount(row: EnvelopeSealRow): Int =
        Regex("^compacted · (\\d+) rows$").find(row.purpose)?.groupValues?.get(1)?.toIntOrNull() ?: 1

    /**
     * Folds the FIRST (oldest) whole requests covering more than [excess] rows into one
     * `compacted · N rows` row (= fold-count + REFUND-row count, so a later re-fold parses
     * exactly what it stands for).
     */
    private fun fold(ledger: List<EnvelopeSealRow>, excess: Int): List<EnvelopeSealRow> {
        // Take the oldest draws, each with its refunds, until more than [excess] rows are covered.
        val folding = LinkedHashSet<String>()
        var covered = 0
        for (draw in ledger.filter { it.kind == EnvelopeSealRow.Kind.DRAW }.sortedBy { it.ts }) {
            // Folding N rows into one saves N − 1, so coverage must exceed the excess. Example: an
            // excess of 3 needs at least 4 covered rows.
            if (covered > excess) break
            folding.add(draw.id)
            covered += 1 + ledger.count { it.kind == EnvelopeSealRow.Kind.REFUND && it.refundOf == draw.id }
        }
        // Fewer than two requests: nothing is folded.
        if (folding.size < 2) return ledger
        val kept = ArrayList<EnvelopeSealRow>(ledger.size)
        var amount = 0L
        var refundsTotal = 0L
        var folds = 0
        var sealedUsd: Double? = null
        var sealedHire: Long? = null
        var foldAt = 0L
        var balance = 0L
        // The fold row takes the first folded row's position, so the surviving rows keep their
        // order.
        var slot = -1
        for (row in ledger) {
            val isFolded = (row.kind == EnvelopeSealRow.Kind.DRAW && row.id in folding) ||
                (row.kind == EnvelopeSealRow.Kind.REFUND && row.refundOf in folding)
            if (!isFolded) {
                kept.add(row)
                continue
            }
            if (row.kind == EnvelopeSealRow.Kind.DRAW) {
                amount = EnvelopeMath.satAdd(amount, row.amountMsat)
                folds += foldCount(row)
                // Sealed totals keep the highest value per axis, as sealedMarks does, so folding
                // never lowers a mark.
                row.sealedUsdTotal?.let { if (sealedUsd == null || it > sealedUsd) sealedUsd = it }
                row.sealedHireMsatTotal?.let {
                    if (sealedHire == null || it > sealedHire) sealedHire = it
                }
            } else {
                refundsTotal = EnvelopeMath.satAdd(refundsTotal, row.amountMsat)
                // Each refund stands for one row. A draw that is an earlier fold row adds its
                // whole count.
                folds += 1
            }
            // On equal timestamps the later row in the list wins.
            if (row.ts >= foldAt) {
                foldAt = row.ts
                balance = row.remainingMsat // last-folded row's balance
            }
            if (slot < 0) {
                slot = kept.size
                kept.add(row) // placeholder — replaced by the fold row below
            }
        }
        // Amount is draws minus refunds, clamped at zero: draws of 5_000 and 3_000 with a 2_000
        // refund give 6_000.
        val folded = EnvelopeSealRow(
            id = UUID.randomUUID().toString(),
            kind = EnvelopeSealRow.Kind.DRAW,
            amountMsat = if (amount > refundsTotal) amount - refundsTotal else 0L,
            purpose = "$FOLD_PURPOSE · $folds rows",
            ts = foldAt,
            remainingMsat = balance,
            null,
            null,
            sealedUsdTotal = sealedUsd,
            sealedHireMsatTotal = sealedHire,
        )
        kept[slot] = folded
        return kept
    }
}
