package com.pelriren.wallet.ui.tai.worker

/**
 * The payout store: the single owner of the [WorkerPayoutBlob] and its sidecar. Loads lazily and
 * caches; every mutation is "load → mutate the field → save".
 *
 * A present-but-unreadable book surfaces as [loadRefusal]; an absent book reads as the empty blob.
 */
class WorkerPayoutStore(private val sidecar: WorkerSidecar) {

    private var cache: WorkerPayoutBlob? = null

    /** Refusal wording when the stored record is present but unreadable this session. */
    private var parseRefusal: String? = null

    /**
     * Runs only while the cache is empty, so the parse and its refusal are worked out once. After
     * that the refusal stands until a successful save or a cache drop. An unreadable record is
     * still cached as EMPTY, with the refusal set beside it.
     */
    private fun loadLocked(): WorkerPayoutBlob = cache ?: run {
        val text = sidecar.load()
        val blob = text?.let { WorkerPayoutBlob.parse(it) }
        parseRefusal = if (text != null && blob == null) PAYOUT_BOOK_UNREADABLE_SENTENCE
        else null
        (blob ?: WorkerPayoutBlob.EMPTY).also { cache = it }
    }

    private fun saveLocked(blob: WorkerPayoutBlob) {
        // A null encoding leaves the cache and the record as they were.
        val text = blob.checkedEncoded()
        if (text == null) {
            // The blob could not be encoded: nothing is saved, the prior cache stays, and the
            // refusal is raised.
            parseRefusal = PAYOUT_BOOK_UNREADABLE_SENTENCE
            return
        }
        // The save comes before the cache update, so if the save throws, the cache keeps the prior
        // blob.
        sidecar.save(text)
        cache = blob
        parseRefusal = null
    }

    /** Drop the in-memory cache so the next read re-derives it from the sidecar. Never touches the record itself. */
    @Synchronized
    fun dropCacheForTesting() {
        cache = null
        parseRefusal = null
    }

    /**
     * The refusal for the payout book: the sidecar's own refusal first, else a parse failure
     * from the last load.
     */
    @Synchronized
    fun loadRefusal(): String? {
        // Loads first, so parseRefusal reflects the current record even when nothing has been read
        // yet.
        loadLocked()
        return sidecar.refusal ?: parseRefusal
    }

    /**
     * Record that a payment this device carried was minted under its hekte intent, keyed by its
     * lowercased payment hash. Only the most recent [MAX_NOTES] notes are kept.
     */
    @Synchronized
    fun recordMint(paymentHash: String, note: String, ts: Long) {
        // Lowercasing makes hashes that differ only in case share one key. An empty hash, or a
        // note without the "hekte:" prefix, records nothing.
        val key = paymentHash.lowercase()
        if (key.isEmpty() || !note.startsWith("hekte:")) return
        val blob = loadLocked()
        // A new note is appended even when its hash is already present. takeLast drops the oldest,
        // so a 201st note evicts the first. In notesByPaymentKey the later note for a hash wins.
        val notes = (blob.notes + WorkerPayoutNote(key, note, WireNumbers.stamp(ts)))
            .takeLast(MAX_NOTES)
        saveLocked(blob.copy(notes = notes))
    }

    /** Payment hash → note, the record of what this device actually carried. */
    @Synchronized
    fun notesByPaymentKey(): Map<String, String> =
        loadLocked().notes.associate { it.paymentHash to it.note }

    /** The monotone "USD drawn" high-water — the device's own USD spend. */
    @Synchronized
    fun drawnUsdTotal(): Double = loadLocked().drawnUsdTotal

    /**
     * Advance the drawn high-water to [total] when it is higher; never lowers it. Non-finite or
     * negative totals are ignored.
     */
    @Synchronized
    fun recordDrawnUsdTotal(total: Double) {
        if (total.isNaN() || total.isInfinite() || total < 0.0) return
        val blob = loadLocked()
        // An equal total is a no-op, so repeating a report causes no save.
        if (total <= blob.drawnUsdTotal) return
        saveLocked(blob.copy(drawnUsdTotal = total))
    }

    /** The monotone "hire msat drawn" high-water; 0 when never recorded. */
    @Synchronized
    fun drawnHireMsatTotal(): Long = loadLocked().drawnHireMsatTotal ?: 0L

    /**
     * Advance the hire-msat high-water to [total] when it is higher, like [recordDrawnUsdTotal].
     * Negative totals are ignored.
     */
    @Synchronized
    fun recordDrawnHireMsatTotal(total: Long) {
        if (total < 0) return
        val blob = loadLocked()
        if (total <= (blob.drawnHireMsatTotal ?: 0L)) return
        saveLocked(blob.copy(drawnHireMsatTotal = total))
    }

    /**
     * Advance the seen envelope totals monotonically and mark that totals have been seen. Saves
     * only when something changed.
     */
    @Synchronized
    fun recordSeenTotals(spentUsdTotal: Double, hiredMsatTotal: Long) {
        val blob = loadLocked()
        val advanced = blob.copy(
            seenUsdTotal = when {
                // A stored null counts as 0.0, so a negative total is never stored. The same holds
                // for a negative hire total below.
                spentUsdTotal.isNaN() || spentUsdTotal.isInfinite() -> blob.seenUsdTotal
                spentUsdTotal > (blob.seenUsdTotal ?: 0.0) -> spentUsdTotal
                else -> blob.seenUsdTotal
            },
            seenHireMsatTotal = if (hiredMsatTotal > (blob.seenHireMsatTotal ?: 0L)) hiredMsatTotal
            else blob.seenHireMsatTotal,
            seenTotalsEver = true,
        )
        // Data-class equality. The first call still saves when both totals are unchanged, because
        // seenTotalsEver turning true is itself a change.
        if (advanced != blob) saveLocked(advanced)
    }

    /** The persisted envelope baseline, when totals have ever been seen and no refusal stands. */
    @Synchronized
    fun seenBaseline(): EnvelopeBaseline? {
        val blob = loadLocked()
        // While any refusal stands no baseline is returned, so an unreadable book is never read as
        // zero totals.
        return if (sidecar.refusal != null || parseRefusal != null) null
        else blob.takeIf { it.seenTotalsEver == true }?.let {
            EnvelopeBaseline(it.seenUsdTotal ?: 0.0, it.seenHireMsatTotal ?: 0L)
        }
    }

    /**
     * Floor both drawn marks at [baseline] when it is higher. Monotone; saves only when something
     * changed.
     */
    @Synchronized
    fun recordBaselineFloor(baseline: EnvelopeBaseline) {
        val blob = loadLocked()
        var advanced = blob
        if (!baseline.usdTotal.isNaN() && !baseline.usdTotal.isInfinite() &&
            baseline.usdTotal > (blob.drawnUsdTotal)
        ) advanced = advanced.copy(drawnUsdTotal = baseline.usdTotal)
        if (baseline.hireMsatTotal > (blob.drawnHireMsatTotal ?: 0L)) {
            advanced = advanced.copy(drawnHireMsatTotal = baseline.hireMsatTotal)
        }
        if (advanced != blob) saveLocked(advanced)
    }

    // The persisted last-pushed and last-failed mint anchors: (amount, ts) pairs that let a
    // repeated mint within a time window be recognised.

    /** Whether [amountSat] matches the persisted last pushed mint within [windowSecs] of [now]. */
    @Synchronized
    fun recentlyPushedMint(amountSat: Long, now: Long, windowSecs: Long): Boolean {
        val blob = loadLocked()
        val lastAmt = blob.lastPushedMintAmountSat ?: return false
        val lastTs = blob.lastPushedMintTs ?: return false
        // Lasts for windowSecs and excludes a clock that went backwards. For example, with lastTs
        // 1000 and window 60, now 1059 matches, while 1060 and 999 do not.
        return lastAmt == amountSat && now >= lastTs && now - lastTs < windowSecs
    }

    /** Record that a mint push with [amountSat] was handed to the wire at [ts]; clears the failed anchor. */
    @Synchronized
    fun recordPushedMint(amountSat: Long, ts: Long) {
        // A successful push clears the failed anchor, so the two anchors never describe the same
        // attempt.
        saveLocked(
            loadLocked().copy(
                lastPushedMintAmountSat = WireNumbers.stamp(amountSat),
                lastPushedMintTs = WireNumbers.stamp(ts),
                lastFailedMintAmountSat = null,
                lastFailedMintTs = null,
            ),
        )
    }

    /** Whether [amountSat] matches the persisted last failed mint within [windowSecs] of [now]. */
    @Synchronized
    fun recentlyFailedMint(amountSat: Long, now: Long, windowSecs: Long): Boolean {
        val blob = loadLocked()
        val lastAmt = blob.lastFailedMintAmountSat ?: return false
        val lastTs = blob.lastFailedMintTs ?: return false
        return lastAmt == amountSat && now >= lastTs && now - lastTs < windowSecs
    }

    /** Record that a mint push with [amountSat] failed at [ts]. */
    @Synchronized
    fun recordFailedMint(amountSat: Long, ts: Long) {
        saveLocked(
            loadLocked().copy(
                lastFailedMintAmountSat = WireNumbers.stamp(amountSat),
                lastFailedMintTs = WireNumbers.stamp(ts),
            ),
        )
    }

    // The held control push: stored as the blob's heldPush* fields, set and cleared in one save.

    /** The single held push, when the stored hold parses. */
    @Synchronized
    fun heldPush(): WorkerWire.HeldPush? = loadLocked().heldPush()

    /** When the held push landed. Null with no valid hold. */
    @Synchronized
    fun heldPushTs(): Long? {
        val blob = loadLocked()
        // The timestamp is only reported when the stored hold parses as a whole.
        return blob.heldPush()?.let { blob.heldPushTs }
    }

    /** The payment hash recorded with the held push. Null with no valid hold or when none was recorded. */
    @Synchronized
    fun heldPushPaymentHash(): String? {
        val blob = loadLocked()
        return blob.heldPush()?.let { blob.heldPushPaymentHash }
    }

    /**
     * Park one control push. [paymentHash] is stored trimmed and lowercased, only when non-empty
     * and the push carried an invoice.
     */
    @Synchronized
    fun holdPush(held: WorkerWire.HeldPush, ts: Long, paymentHash: String? = null) {
        val blob = loadLocked()
        // A hash is kept only for a push that carried an invoice. Otherwise it is stored as null,
        // replacing any earlier hash.
        val key = paymentHash?.trim()?.lowercase()?.takeIf { it.isNotEmpty() && held.carriedInvoice }
        saveLocked(
            blob.copy(
                heldPushSeq = held.opSeq,
                heldPushBody = held.body,
                heldPushAmountSat = held.amountSat?.let(WireNumbers::stamp),
                heldPushCompanionId = held.companionId,
                heldPushTs = WireNumbers.stamp(ts),
                heldPushPaymentHash = key,
            ),
        )
    }

    /**
     * Release the held push and, in the same save, record [amountSat] as the last pushed mint
     * (clearing the failed anchor) when given. No-op when no hold stands and no amount is given.
     */
    @Synchronized
    fun releaseHeldPushAndRecordPushedMint(amountSat: Long?, ts: Long) {
        val blob = loadLocked()
        // Nothing to clear and nothing to record, so no save happens.
        if (!blob.holdStands() && amountSat == null) return
        val cleared = blob.withNoHold()
        saveLocked(
            if (amountSat != null) {
                cleared.copy(
                    lastPushedMintAmountSat = amountSat,
                    lastPushedMintTs = ts,
                    lastFailedMintAmountSat = null,
                    lastFailedMintTs = null,
                )
            } else {
                cleared
            },
        )
    }

    /**
     * Release the held push and, in the same save, record [amountSat] as the last failed mint when
     * given. No-op when no hold stands and no amount is given.
     */
    @Synchronized
    fun releaseHeldPushAndRecordFailedMint(amountSat: Long?, ts: Long) {
        val blob = loadLocked()
        if (!blob.holdStands() && amountSat == null) return
        val cleared = blob.withNoHold()
        saveLocked(
            if (amountSat != null) {
                cleared.copy(lastFailedMintAmountSat = amountSat, lastFailedMintTs = ts)
            } else {
                cleared
            },
        )
    }

    /**
     * Clears the hold without touching the mint anchors. It does not save when no hold stands.
     */
    @Synchronized
    fun releaseHeldPush() {
        val blob = loadLocked()
        if (!blob.holdStands()) return
        saveLocked(blob.withNoHold())
    }

    /** Reset the cache and burn the sidecar. Returns whether the book reads gone. */
    @Synchronized
    fun removeAll(): Boolean {
        // The cache becomes EMPTY rather than null, so this session reads an empty book without
        // reloading, whatever the burn leaves behind.
        cache = WorkerPayoutBlob.EMPTY
        parseRefusal = null
        sidecar.burn()
        return !sidecar.stands()
    }

    companion object {
        /** How many of the most recent mint notes are kept. */
        const val MAX_NOTES = 200

        /** The refusal when the stored book is present but unreadable. */
        const val PAYOUT_BOOK_UNREADABLE_SENTENCE =
            "this phone's record of tai's payouts is present but could not be read, " +
                "so nothing was drawn from your envelope and no payout invoice was minted — nothing was changed"

        /** Schema version of the stored payout record. */
        const val SCHEMA_VERSION = 1L
    }
}
