package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.EnvelopeGate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the spending envelope's persisted state.
 *
 * Each operation reads the stored book, runs pure functions over it (see `EnvelopeMath`),
 * and writes it back.
 *
 * Concurrency: a store-wide lock — the read, derivation, and write are one critical section.
 *
 * @param now source of truth for "now", epoch-seconds UTC.
 * @param zone the day-window zone.
 */
class EnvelopeStore(
    private val sidecar: WorkerSidecar,
    private val now: () -> Long = { System.currentTimeMillis() / 1000L },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
    /** Supplies the default baseline for `setGrant`. */
    private val seenBaseline: () -> EnvelopeBaseline? = { null },
    private val pressBaselineFloor: (EnvelopeBaseline) -> Unit = {},
) {
    companion object {
        const val ENVELOPE_UNREADABLE_SENTENCE =
            "this phone's record of your spending envelope is present but could not be read, so nothing can be spent from it \u2014 nothing was changed"
        const val MAX_PURPOSE_CHARS = 120
        const val SCHEMA_VERSION = 1L
    }

    /** Bumped once per committed write or removal. */
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version.asStateFlow()

    /** `null` while the loaded book is whole; a refusal when it won't read. */
    val loadRefusal: String?
        get() = synchronized(this) { loadLocked(); sidecar.refusal ?: parseRefusal }

    /**
     * Set when the last load found the book unreadable; blocks every write until the cache is
     * dropped or the book is removed.
     */
    private var bookForgotten = false

    // The book is read once and cached; saveLocked() keeps the cache current.
    private var cache: EnvelopeBlob? = null

    /**
     * Why the book last failed to read: `null` after a good read (or never read), a refusal after a
     * parse failure or a write we couldn't encode.
     */
    private var parseRefusal: String? = null

    /** Test hook: drop the cache so the next read comes from the sidecar. */
    @Synchronized
    fun dropCacheForTesting() {
        cache = null
        parseRefusal = null
        // Forget the unreadable flag too, so the next load settles it again.
        bookForgotten = false
    }

    private fun loadLocked(): EnvelopeBlob {
        cache?.let { return it }
        val raw = sidecar.load()
        val parsed = raw?.let { EnvelopeBlob.parse(it) }?.let { EnvelopeLedgerBound.compact(it, zone(), now()) }
        parseRefusal =
            if (raw == null || parsed != null) {
                null
            } else {
                ENVELOPE_UNREADABLE_SENTENCE
            }
        // Unreadable when stored text failed to parse, or when nothing loaded while the sidecar
        // reports a refusal.
        bookForgotten = parseRefusal != null || (raw == null && sidecar.refusal != null)
        return (parsed ?: EnvelopeBlob.EMPTY).also { cache = it }
    }

    /** The refusal when the book is unreadable, or `null` for a good book. */
    private fun bookUnreadableLocked(): String? {
        loadLocked()
        if (!bookForgotten) return null
        return sidecar.refusal ?: parseRefusal ?: ENVELOPE_UNREADABLE_SENTENCE
    }

    private fun saveLocked(blob: EnvelopeBlob) {
        // Never write over a book that could not be read.
        if (bookForgotten) return
        // Compact the book before encoding it.
        val bounded = EnvelopeLedgerBound.compact(blob, zone(), now())
        // A book that can't be encoded is not saved; the refusal is recorded instead.
        val bytes = bounded.checkedEncoded()
        if (bytes == null) {
            parseRefusal = ENVELOPE_UNREADABLE_SENTENCE
            return
        }
        sidecar.save(bytes)
        cache = bounded
        parseRefusal = null
        _version.value = _version.value + 1
    }

    // Joins the purpose onto one line, trims it and caps it at MAX_PURPOSE_CHARS.
    private fun clamp(purpose: String): String =
        purpose.lines().joinToString(" ").trim().let {
            if (it.length > MAX_PURPOSE_CHARS) {
                it.take(MAX_PURPOSE_CHARS)
            } else {
                it
            }
        }

    // -- derived readings --------------------------------------------------------------------

    /**
     * The current grant, or `null` if there isn't one — or if the book won't parse. Consumers
     * that must tell the two apart ask `loadRefusal`.
     */
    @Synchronized
    fun currentGrant(): EnvelopeGrant? = loadLocked().grant

    @Synchronized
    fun ledger(): List<EnvelopeSealRow> = loadLocked().ledger

    /** The sealed marks folded over the current grant and ledger. */
    @Synchronized
    fun sealedMarks(): EnvelopeSealedMarks {
        val b = loadLocked()
        return EnvelopeMath.sealedMarks(b.grant, b.ledger)
    }

    @Synchronized
    fun remainingMsat(): Long =
        loadLocked().let { b ->
            b.grant?.let { EnvelopeMath.remainingMsat(it, b.ledger, zone(), now()) } ?: 0L
        }

    /**
     * Limit, spent amount and baseline of the current grant, or `null` without a grant.
     * Amounts are in msat.
     */
    @Synchronized
    fun authorityState(): EnvelopeAuthorityState? =
        loadLocked().let { b ->
            val g = b.grant ?: return null
            val limit = g.amountMsat
            val remaining = EnvelopeMath.remainingMsat(g, b.ledger, zone(), now())
            EnvelopeAuthorityState(
                grantedMsat = limit,
                // Spent never goes negative.
                spentHwMsat = if (limit >= remaining) limit - remaining else 0L,
                baseline = g.baseline,
            )
        }

    /**
     * The gate chat and dig-deeper read: what is left of the envelope less the worker's unsealed
     * [backlogMsat]; unknown while the book won't read, 0 while the baseline is pending.
     */
    fun gate(backlogMsat: () -> Long): EnvelopeGate = object : EnvelopeGate {
        override fun remainingMsat(): Long? = EnvelopeGate.spendableMsat(
            if (loadRefusal != null) null else this@EnvelopeStore.remainingMsat(),
            backlogMsat(),
            currentGrant()?.baselinePending == true,
        )
    }

    // -- mutations ----------------------------------------------------------------------------

    /**
     * Would `amountMsat` fit in the CURRENT window? Reads stored state only; writes nothing.
     *
     * Useful for showing an answer, never for making one — between a check and the draw, the
     * stored remaining can change underneath the answer.
     */
    @Synchronized
    fun check(amountMsat: Long): EnvelopeCheckVerdict {
        // A verdict must come from stored state we can still read.
        bookUnreadableLocked()?.let { return EnvelopeCheckVerdict.Refused(EnvelopeRefusal.BookUnreadable) }
        val book = loadLocked()
        val grant = book.grant ?: return EnvelopeCheckVerdict.Refused(EnvelopeRefusal.NoEnvelope)
        if (amountMsat <= 0) return EnvelopeCheckVerdict.Refused(EnvelopeRefusal.ZeroDraw)
        val remaining = EnvelopeMath.remainingMsat(grant, book.ledger, zone(), now())
        return if (amountMsat > remaining) {
            EnvelopeCheckVerdict.Refused(EnvelopeRefusal.Exceeds(amountMsat, remaining, grant.period))
        } else {
            EnvelopeCheckVerdict.Allowed(remaining)
        }
    }

    /**
     * Grants, raises or reduces the envelope and records the change in the ledger. A same-period
     * change keeps the healed window anchor and any existing baseline; a changed period starts
     * fresh at now. Returns `null` when the book is unreadable.
     */
    fun setGrant(
        amountSats: Long,
        period: EnvelopePeriod,
        purpose: String,
        baseline: EnvelopeBaseline? = seenBaseline(),
    ): EnvelopeGrant? =
        synchronized(this) { setGrantLocked(amountSats, period, purpose, baseline) }
            ?.also { g ->
                // Press the floor outside the store lock.
                g.baseline?.let(pressBaselineFloor)
            }

    private fun setGrantLocked(
        amountSats: Long,
        period: EnvelopePeriod,
        purpose: String,
        baseline: EnvelopeBaseline?,
    ): EnvelopeGrant? {
        // Refuse to amend a book that won't read.
        if (bookUnreadableLocked() != null) return null
        val book = loadLocked()
        val t = now()
        val previous = book.grant
        val start =
            if (previous != null && previous.period == period) {
                EnvelopeMath.healedStamp(previous.grantedAt, t)
            } else {
                t
            }
        // A same-period change keeps the existing baseline; otherwise the offered one is used.
        val stamped =
            if (previous != null && previous.period == period) {
                previous.baseline ?: baseline
            } else {
                baseline
            }
        val grant =
            EnvelopeGrant(
                amountSats = amountSats,
                period = period,
                purpose = clamp(purpose),
                grantedAt = start,
                baseline = stamped,
            )
        val kind =
            when {
                previous == null -> EnvelopeSealRow.Kind.GRANTED
                amountSats > previous.amountSats -> EnvelopeSealRow.Kind.RAISED
                amountSats < previous.amountSats && previous.period == period -> EnvelopeSealRow.Kind.REDUCED
                else -> EnvelopeSealRow.Kind.GRANTED // same amount, or a smaller one under a new period
            }
        val row =
            EnvelopeSealRow(
                id = UUID.randomUUID().toString(),
                kind = kind,
                amountMsat = grant.amountMsat,
                purpose = grant.purpose,
                ts = t,
                remainingMsat = EnvelopeMath.remainingMsat(grant, book.ledger, zone(), t),
                null,
            )
        saveLocked(EnvelopeBlob(grant, book.ledger + row))
        if (parseRefusal != null) return null
        return grant
    }

    /**
     * Gives the current grant `candidate` as its baseline when it has none, then presses the
     * baseline floor. An existing baseline is never overwritten. Returns the grant's baseline,
     * or `null` when the book is unreadable, there is no grant, or there is nothing to fill.
     */
    fun fillPendingBaseline(candidate: EnvelopeBaseline?): EnvelopeBaseline? {
        val stamped =
            synchronized(this) {
                if (bookUnreadableLocked() != null) return null
                val book = loadLocked()
                val grant = book.grant ?: return null
                val existing = grant.baseline
                if (existing != null) {
                    existing
                } else {
                    val fill = candidate ?: return null
                    // Only the baseline changes; no ledger row is added.
                    val carried = grant.copy(baseline = fill)
                    saveLocked(EnvelopeBlob(carried, book.ledger))
                    if (parseRefusal != null) return null
                    fill
                }
            }
        pressBaselineFloor(stamped)
        return stamped
    }

    /**
     * Ends the current grant, recording a REVOKED row. Returns `false` when the book is
     * unreadable or there is no grant.
     */
    @Synchronized
    fun revoke(): Boolean {
        if (bookUnreadableLocked() != null) return false
        val book = loadLocked()
        if (book.grant == null) return false
        val t = now()
        val row =
            EnvelopeSealRow(
                id = UUID.randomUUID().toString(),
                kind = EnvelopeSealRow.Kind.REVOKED,
                amountMsat = 0,
                purpose = "",
                ts = t,
                remainingMsat = 0,
                null,
            )
        saveLocked(EnvelopeBlob(grant = null, ledger = book.ledger + row))
        return true
    }

    /**
     * Burns the stored book and resets the store to an empty, readable one.
     * Returns whether the stored file is gone.
     */
    @Synchronized
    fun removeAll(): Boolean {
        cache = EnvelopeBlob.EMPTY
        parseRefusal = null
        // An empty book is readable again.
        bookForgotten = false
        sidecar.burn()
        _version.value = _version.value + 1 // the cleared book reaches the observers like any write
        return !sidecar.stands()
    }

    // -- draw ---------------------------------------------------------------------------------

    /**
     * Debits `amountMsat` from the current window, appending a DRAW row in the same write.
     */
    @Synchronized
    fun draw(
        amountMsat: Long,
        purpose: String,
        debit: EnvelopeDebitKind? = null,
        sealedUsdTotal: Double? = null,
        sealedHireMsatTotal: Long? = null,
    ): EnvelopeDrawVerdict {
        // A verdict must come from stored state we can still read.
        bookUnreadableLocked()?.let { return EnvelopeDrawVerdict.Refused(EnvelopeRefusal.BookUnreadable) }
        val book = loadLocked()
        val t = now()
        val grant = book.grant ?: return EnvelopeDrawVerdict.Refused(EnvelopeRefusal.NoEnvelope)
        if (amountMsat <= 0) return EnvelopeDrawVerdict.Refused(EnvelopeRefusal.ZeroDraw)
        val remaining = EnvelopeMath.remainingMsat(grant, book.ledger, zone(), t)
        if (amountMsat > remaining) {
            return EnvelopeDrawVerdict.Refused(
                EnvelopeRefusal.Exceeds(amountMsat, remaining, grant.period),
            )
        }
        val row =
            EnvelopeSealRow(
                id = UUID.randomUUID().toString(),
                kind = EnvelopeSealRow.Kind.DRAW,
                amountMsat = amountMsat,
                purpose = clamp(purpose),
                ts = t,
                remainingMsat = remaining - amountMsat,
                null,
                debit = debit,
                sealedUsdTotal = sealedUsdTotal,
                sealedHireMsatTotal = sealedHireMsatTotal,
            )
        saveLocked(EnvelopeBlob(grant, book.ledger + row))
        if (parseRefusal != null) return EnvelopeDrawVerdict.Refused(EnvelopeRefusal.BookUnreadable)
        return EnvelopeDrawVerdict.Drawn(row.id, row.remainingMsat)
    }

    // -- hire ---------------------------------------------------------------------------------

    /**
     * Draws the sats for a hired job as a HIRE debit. Zero or negative sats draw zero, which
     * is refused.
     */
    @Synchronized
    fun fundJob(
        sats: Long,
        job: String,
        sealedHireMsatTotal: Long? = null,
    ): EnvelopeDrawVerdict {
        val amount = if (sats > 0) EnvelopeMath.satsToMsat(sats) else 0L
        return draw(amount, "tai hired another agent · $job", EnvelopeDebitKind.HIRE, sealedHireMsatTotal = sealedHireMsatTotal)
    }

    // -- refund -------------------------------------------------------------------------------

    /**
     * Records money returned against an earlier DRAW row.
     *
     * Refused when:
     *  - the book won't read
     *  - there is no grant
     *  - the amount is zero or negative
     *  - no DRAW row has `drawId`
     *  - the refunds against that draw would add up to more than it
     */
    @Synchronized
    fun refund(
        drawId: String,
        amountMsat: Long,
        purpose: String,
    ): EnvelopeRefundVerdict {
        // A refund on a book we can't read comes back refused.
        bookUnreadableLocked()?.let { return EnvelopeRefundVerdict.Refused(EnvelopeRefusal.BookUnreadable) }
        val book = loadLocked()
        val t = now()
        val grant = book.grant ?: return EnvelopeRefundVerdict.Refused(EnvelopeRefusal.NoEnvelope)
        if (amountMsat <= 0) return EnvelopeRefundVerdict.Refused(EnvelopeRefusal.ZeroDraw)
        val draw =
            book.ledger
                .lastOrNull { it.kind == EnvelopeSealRow.Kind.DRAW && it.id == drawId }
                ?: return EnvelopeRefundVerdict.Refused(EnvelopeRefusal.UnknownDraw)
        // All refunds against one draw may not exceed it; a saturated sum is refused too.
        val refundedTotal = EnvelopeMath.satAdd(EnvelopeMath.refundedSoFar(drawId, book.ledger), amountMsat)
        if (refundedTotal == Long.MAX_VALUE || refundedTotal > draw.amountMsat) {
            return EnvelopeRefundVerdict.Refused(EnvelopeRefusal.RefundExceedsDraw)
        }
        val rowId = UUID.randomUUID().toString()
        val restored = amountMsat
        val cleanPurpose = clamp(purpose)
        // The remaining is priced against a ledger that already contains this refund.
        val afterRow = book.ledger + EnvelopeSealRow(rowId, EnvelopeSealRow.Kind.REFUND, restored, cleanPurpose, t, 0, drawId)
        val rebate = EnvelopeMath.remainingMsat(grant, afterRow, zone(), t)
        val row = EnvelopeSealRow(rowId, EnvelopeSealRow.Kind.REFUND, restored, cleanPurpose, t, rebate, drawId)
        saveLocked(EnvelopeBlob(grant, book.ledger + row))
        if (parseRefusal != null) return EnvelopeRefundVerdict.Refused(EnvelopeRefusal.BookUnreadable)
        return EnvelopeRefundVerdict.Refunded(rebate)
    }
}
