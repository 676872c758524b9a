package com.pelriren.wallet.ui.tai.worker

import java.time.Instant
import java.time.ZoneId

/**
 * Pure envelope arithmetic: every function depends only on its arguments (no clock reads, no
 * storage). Accumulations saturate at [Long.MAX_VALUE] instead of wrapping.
 */
object EnvelopeMath {
    /** Upper clamp for the timestamp fed to [startOfDay]. */
    const val MAX_TS = 4_000_000_000_000_000_000L

    /** Start of the day in [zone] that contains [now], in Unix seconds. */
    fun startOfDay(now: Long, zone: ZoneId): Long =
        Instant.ofEpochSecond(now.coerceIn(0L, MAX_TS)).atZone(zone).toLocalDate()
            .atStartOfDay(zone).toEpochSecond()

    /**
     * Start of the grant's current window: one-shot counts from `grantedAt`, per-day from the start
     * of today in [zone] but never before `grantedAt`. A `grantedAt` after [now] counts as 0.
     */
    fun windowStart(grant: EnvelopeGrant, zone: ZoneId, now: Long): Long {
        // A future grant stamp counts as 0. A one-shot window then spans all history, and a
        // per-day window starts at the start of today.
        val grantedAt = if (grant.grantedAt > now) 0L else grant.grantedAt
        return when (grant.period) {
            EnvelopePeriod.ONE_SHOT -> grantedAt
            // Example: for a grant made at 15:00 today, the per-day window starts at 15:00, not at
            // midnight.
            EnvelopePeriod.PER_DAY -> maxOf(startOfDay(now, zone), grantedAt)
        }
    }

    /**
     * What is left of the grant in the current window: in-window draws minus refunds whose draw is
     * also in the window, clamped at zero.
     */
    fun remainingMsat(grant: EnvelopeGrant, ledger: List<EnvelopeSealRow>, zone: ZoneId, now: Long): Long {
        val windowStart = windowStart(grant, zone, now)
        // Only refunds of draws inside the window restore allowance. A refund of an earlier
        // window's draw is ignored.
        val drawIds = ledger
            .filter { it.ts >= windowStart && it.kind == EnvelopeSealRow.Kind.DRAW }
            .map { it.id }
            .toSet()
        var drawn = 0L
        var refunded = 0L
        for (row in ledger) {
            if (row.ts < windowStart) continue
            when (row.kind) {
                EnvelopeSealRow.Kind.DRAW -> drawn = satAdd(drawn, row.amountMsat)
                EnvelopeSealRow.Kind.REFUND -> {
                    val refundOf = row.refundOf
                    if (refundOf != null && refundOf in drawIds) {
                        refunded = satAdd(refunded, row.amountMsat)
                    }
                }
                else -> {}
            }
        }
        val amount = grant.amountMsat
        val net = if (drawn > refunded) drawn - refunded else 0L
        // Example: a 10-sat grant is 10_000 msat, and 4_000 drawn with 1_000 refunded leaves
        // 7_000. Overdrawing gives 0, never a negative value.
        return if (net >= amount) 0L else amount - net
    }

    /**
     * Net drawn per debit kind in the current window. A refund lowers the kind of its in-window
     * draw, never below zero.
     */
    fun drawnByKindMsat(
        grant: EnvelopeGrant,
        ledger: List<EnvelopeSealRow>,
        zone: ZoneId,
        now: Long,
    ): Map<EnvelopeDebitKind?, Long> {
        val windowStart = windowStart(grant, zone, now)
        // If draw ids repeat, the later row's debit kind wins.
        val drawKinds = ledger
            .filter { it.ts >= windowStart && it.kind == EnvelopeSealRow.Kind.DRAW }
            .associate { it.id to it.debit }
        // Insertion order lists kinds by their first in-window appearance.
        val totals = LinkedHashMap<EnvelopeDebitKind?, Long>()
        for (row in ledger) {
            if (row.ts < windowStart) continue
            when (row.kind) {
                EnvelopeSealRow.Kind.DRAW -> {
                    totals[row.debit] = satAdd(totals[row.debit] ?: 0L, row.amountMsat)
                }
                EnvelopeSealRow.Kind.REFUND -> {
                    val refundOf = row.refundOf
                    if (refundOf != null && drawKinds.containsKey(refundOf)) {
                        val kind = drawKinds.getValue(refundOf)
                        val current = totals[kind] ?: 0L
                        // Each kind is floored at zero on its own, and an excess refund is not
                        // carried over to other kinds.
                        totals[kind] = if (current > row.amountMsat) current - row.amountMsat else 0L
                    }
                }
                else -> {}
            }
        }
        return totals
    }

    /**
     * Highest sealed totals seen, per axis independently: the grant's baseline and every draw's
     * sealed marks.
     */
    fun sealedMarks(grant: EnvelopeGrant?, ledger: List<EnvelopeSealRow>): EnvelopeSealedMarks {
        // The baseline seeds both maxima. The usd and hire values may come from different rows.
        var usd: Double? = grant?.baseline?.usdTotal
        var hire: Long? = grant?.baseline?.hireMsatTotal
        for (row in ledger) {
            if (row.kind != EnvelopeSealRow.Kind.DRAW) continue
            row.sealedUsdTotal?.let { if (usd == null || it > usd) usd = it }
            row.sealedHireMsatTotal?.let { if (hire == null || it > hire) hire = it }
        }
        return EnvelopeSealedMarks(usd, hire)
    }

    /** Total refunded so far against the draw [drawId]. */
    fun refundedSoFar(drawId: String, ledger: List<EnvelopeSealRow>): Long {
        var total = 0L
        for (row in ledger) {
            // All refunds count here, inside or outside the current window.
            if (row.kind == EnvelopeSealRow.Kind.REFUND && row.refundOf == drawId) {
                total = satAdd(total, row.amountMsat)
            }
        }
        return total
    }

    /** A first grant, a period change or a raise of the sats amount requires authorization. */
    fun changeRequiresAuth(existing: EnvelopeGrant?, amountSats: Long, period: EnvelopePeriod): Boolean {
        if (existing == null) return true
        if (existing.period != period) return true
        // Lowering the amount, or keeping both the amount and the period, needs no authorization.
        return amountSats > existing.amountSats
    }

    /** A grant stamp from the future is pulled back to [now]. */
    fun healedStamp(grantedAt: Long, now: Long): Long = if (grantedAt > now) now else grantedAt

    /** Addition that returns [Long.MAX_VALUE] on overflow. */
    fun satAdd(a: Long, b: Long): Long {
        val sum = a + b
        // Overflow shows as a sum whose sign differs from both operands. Example: Long.MAX_VALUE +
        // 1 returns Long.MAX_VALUE.
        return if (((a xor sum) and (b xor sum)) < 0L) Long.MAX_VALUE else sum
    }

    /** Sats → msats: negative becomes 0, too large saturates at [Long.MAX_VALUE]. */
    fun satsToMsat(sats: Long): Long {
        if (sats < 0L) return 0L
        // 9_223_372_036_854_775 sats is the largest amount that converts without overflow.
        if (sats > Long.MAX_VALUE / 1000) return Long.MAX_VALUE
        return sats * 1000
    }
}
