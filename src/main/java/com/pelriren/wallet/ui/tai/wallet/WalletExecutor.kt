/*
 * Runs a wallet query plan over in-memory transaction tables and returns one output per step id.
 * Query steps filter a source's rows through `matches`, then reduce them to flat scalars, grouped
 * rows or ranked rows. Compare and Share steps read earlier outputs back out of the same store, so
 * they only see steps placed before them in the plan. Invalid shapes come back as `InvalidStep`
 * values. When a fan-in step reads an operand that is not a single scalar, that step becomes
 * invalid too.
 */
package com.pelriren.wallet.ui.tai.wallet

import java.util.LinkedHashMap
import kotlin.math.abs
import kotlin.math.floor

// ── Executor: the only producer of the numbers a reply may carry ──
// Pure functions over in-memory tables. Groups are ordered by key ASC unless
// ranked. Rounding: HALF_AWAY_FROM_ZERO to whole msat.
object WalletExecutor {

  /** Runs the plan in step order, keyed by step id. */
  fun outputs(
    plan: WalletPlan,
    tables: WalletTables,
    calendar: WalletCalendar,
  ): Map<String, WalletOutput> {
    // Insertion order is kept, so the returned map iterates in step order. A repeated id
    // overwrites the earlier value but keeps its first position.
    val store = LinkedHashMap<String, WalletOutput>()
    // A Compare or Share naming an id not yet stored reads null, which `compare` and `share` turn
    // into `InvalidStep`.
    for (step in plan.steps) when (step) {
      is WalletStep.Query ->
        store[step.id] = execute(step.query, tables, calendar)
      is WalletStep.Compare ->
        store[step.id] = compare(store[step.a], store[step.b], step.sameWithinPct)
      is WalletStep.Share ->
        store[step.id] = share(store[step.part], store[step.whole])
    }
    return store
  }

  // ── filter ───────────────────────────────────────────────────────────────
  fun matches(row: WalletRow, filter: WalletFilter, calendar: WalletCalendar): Boolean {
    // If the calendar cannot resolve the period, no row matches. The query then sees an empty row
    // list rather than failing.
    val rowWindow = calendar.interval(filter.period) ?: return false
    if (!rowWindow.contains(row.ts)) return false
    if (row.status != filter.status) return false
    // Only the literal "in" selects inbound rows; any other direction string selects outbound
    // rows.
    filter.direction?.let { if (row.inbound != (it == "in")) return false }
    filter.kind?.let { if (row.kind != it) return false }
    filter.counterpartyName?.let { name ->
      val party = row.party ?: return false
      // An exact match short-circuits; otherwise both names are compared after
      // `WalletCounterparty.fold`.
      if (party != name && WalletCounterparty.fold(party) != WalletCounterparty.fold(name)) return false
    }
    filter.noteNeedle?.let { needle ->
      val note = row.note ?: return false
      // Case-insensitive substring test; a row without a note never matches a needle.
      if (!note.lowercase().contains(needle.lowercase())) return false
    }
    filter.amountAboveMsat?.let { min ->
      val amount = row.msat ?: return false
      if (!(amount > min)) return false // strictly greater
    }
    filter.amountBelowMsat?.let { max ->
      val amount = row.msat ?: return false
      if (!(amount < max)) return false // strictly less
    }
    filter.route?.let { if (row.route != it) return false }
    return true
  }

  // ── source query ─────────────────────────────────────────────────────────
  fun execute(q: WalletSourceQuery, tables: WalletTables, calendar: WalletCalendar): WalletOutput {
    // The balance source skips filtering and shaping and returns the stored snapshot as is.
    if (q.source == WalletSource.BALANCE) {
      val balance = tables.balance ?: return WalletOutput.InvalidStep
      return WalletOutput.Snapshot(balance)
    }
    // Shape precedence is agg, then group, then rank; a rank set alongside a group is applied to
    // the groups.
    val rows = tables.rows(q.source).filter { matches(it, q.filter, calendar) }
    val agg = q.agg
    if (agg != null) return aggregate(agg, rows)
    val group = q.group
    if (group != null) return grouped(group, q.rank, rows, calendar)
    val rank = q.rank
    if (rank != null) return ranked(rank, rows)
    // No terminal shape: invalid step rather than a crash.
    return WalletOutput.InvalidStep
  }

  // ── flat aggregation ─────────────────────────────────────────────────────
  private fun aggregate(agg: WalletAgg, rows: List<WalletRow>): WalletOutput = when (agg) {
    WalletAgg.AVG, WalletAgg.MIN, WalletAgg.MAX -> {
      val scalars = ArrayList<WalletScalar>(2)
      fun fold(values: List<Double>, unit: WalletUnit) {
        // For example, rows with no usd give a result holding only the msat scalar. Rows with no
        // amounts at all give an empty scalars list.
        if (values.isEmpty()) return // empty units omitted entirely
        val result = when (agg) {
          // Unrounded here: msat 1000 and 2001 average to 1500.5.
          WalletAgg.AVG -> values.sum() / values.size
          WalletAgg.MIN -> values.min()
          else -> values.max()
        }
        scalars += WalletScalar(unit, result)
      }
      // A row carrying both msat and usd feeds both folds.
      fold(rows.mapNotNull { it.msat?.toDouble() }, WalletUnit.MSAT)
      fold(rows.mapNotNull { it.usd }, WalletUnit.USD)
      WalletOutput.Scalars(scalars) // msat first when both
    }
    WalletAgg.COUNT -> WalletOutput.Scalars(
      listOf(WalletScalar(WalletUnit.COUNT, rows.size.toDouble())))
    WalletAgg.SUM -> WalletOutput.Scalars(sums(rows, zeroIsAnAnswer = true))
    WalletAgg.NET -> {
      // Here an empty direction must add nothing; a forced msat 0 would invent an msat unit in the
      // net.
      val inbound = sums(rows.filter { it.inbound }, zeroIsAnAnswer = false)
      val outbound = sums(rows.filter { !it.inbound }, zeroIsAnAnswer = false)
      val totals = LinkedHashMap<WalletUnit, Double>()
      inbound.forEach { totals[it.unit] = (totals[it.unit] ?: 0.0) + it.value }
      // Inbound msat 5000 and outbound msat 2000 plus usd 1.5 give msat 3000 and usd -1.5.
      outbound.forEach { totals[it.unit] = (totals[it.unit] ?: 0.0) - it.value }
      val scalars = when {
        // Units are ordered by their `wire` value, not by first appearance.
        totals.isNotEmpty() -> totals.entries
          .sortedBy { it.key.wire }
          .map { WalletScalar(it.key, it.value) }
        // No amounts in either direction → msat 0.
        else -> listOf(WalletScalar(WalletUnit.MSAT, 0.0))
      }
      WalletOutput.Scalars(scalars)
    }
  }

  /** Per-unit sums; with [zeroIsAnAnswer] an empty result becomes msat 0. */
  private fun sums(rows: List<WalletRow>, zeroIsAnAnswer: Boolean): List<WalletScalar> {
    val scalars = ArrayList<WalletScalar>(2)
    val msats: List<Long> = rows.mapNotNull { it.msat }
    val usds: List<Double> = rows.mapNotNull { it.usd }
    if (msats.isNotEmpty()) scalars += WalletScalar(WalletUnit.MSAT, msats.sumOf { it.toDouble() })
    if (usds.isNotEmpty()) scalars += WalletScalar(WalletUnit.USD, usds.sum())
    // No amounts at all → a single msat 0.
    if (scalars.isEmpty() && zeroIsAnAnswer) {
      scalars += WalletScalar(WalletUnit.MSAT, 0.0)
    }
    return scalars
  }

  // ── ranked rows ──────────────────────────────────────────────────────────
  /** HALF_AWAY_FROM_ZERO to a whole number. */
  fun roundHalfAway(v: Double): Double =
    if (v < 0.0) -floor(-v + 0.5) else floor(v + 0.5)

  /** Rounded Long msat; saturates near the Long range, non-finite gives 0. */
  fun clampedMsat(v: Double): Long {
    if (!v.isFinite()) return 0L
    val r = roundHalfAway(v)
    return when {
      // 9.2E18 lies just under `Long.MAX_VALUE` (about 9.22E18), so doubles at or past it saturate
      // instead of overflowing `toLong`.
      r >= 9.2E18 -> Long.MAX_VALUE
      r <= -9.2E18 -> Long.MIN_VALUE
      else -> r.toLong()
    }
  }

  /** Single ranking unit, or null when mixed or absent. */
  private fun commonUnit(rows: List<WalletRow>): WalletUnit? {
    // A single row holding both msat and usd sets both flags, so that row alone makes the unit
    // null.
    val hasMsat = rows.any { it.msat != null }
    val hasUsd = rows.any { it.usd != null }
    return when {
      hasMsat && !hasUsd -> WalletUnit.MSAT
      hasUsd && !hasMsat -> WalletUnit.USD
      else -> null
    }
  }

  private fun ranked(rank: WalletRank, rows: List<WalletRow>): WalletOutput {
    val sorted = when (rank.by) {
      WalletRank.By.TS -> if (rank.descending) {
        rows.sortedByDescending { it.ts }
      } else {
        rows.sortedBy { it.ts }
      }
      WalletRank.By.AMOUNT -> {
        // No rows give an empty ranking; rows with mixed units give an invalid step.
        val unit = commonUnit(rows)
          ?: return if (rows.isEmpty()) WalletOutput.Rows(emptyList()) else WalletOutput.InvalidStep
        // Rows lacking the chosen unit drop — never a mid-rank zero.
        val ranked = rows.filter { if (unit == WalletUnit.MSAT) it.msat != null else it.usd != null }
        if (rank.descending) {
          // Kotlin's sort is stable, so equal amounts keep table order.
          ranked.sortedByDescending { it.amount(unit) }
        } else {
          ranked.sortedBy { it.amount(unit) }
        }
      }
    }
    // A `k` above the row count returns every row; a negative `k` makes `take` throw.
    val out = sorted.take(rank.k).map { row ->
      WalletOutRow(row.msat, row.usd, null, row.ts, row.party)
    }
    return WalletOutput.Rows(out)
  }

  private fun WalletRow.amount(unit: WalletUnit): Double =
    if (unit == WalletUnit.MSAT) (msat?.toDouble() ?: 0.0) else (usd ?: 0.0)

  // ── grouped shape ────────────────────────────────────────────────────────
  private fun grouped(
    group: WalletGroup,
    rank: WalletRank?,
    rows: List<WalletRow>,
    calendar: WalletCalendar,
  ): WalletOutput {
    // Category grouping is rejected before any row is scanned.
    if (group.by == WalletGroup.By.CATEGORY) return WalletOutput.InvalidStep
    val buckets = LinkedHashMap<String, MutableList<WalletRow>>()
    for (row in rows) {
      val key = groupKey(group, calendar, row) ?: continue // nulls: no bucket
      buckets.getOrPut(key) { ArrayList() } += row
      // The check runs after insertion, so the first key beyond `MAX_GROUPS` aborts the whole
      // query.
      if (buckets.size > WalletGroup.MAX_GROUPS) return WalletOutput.InvalidStep // defensive ceiling
    }
    val out = ArrayList<WalletOutRow>()
    // Unranked rows are key ASC so ties stay key-ASC.
    for ((key, bucket) in buckets.entries.sortedBy { it.key }) {
      when (group.agg) {
        WalletGroup.GroupAgg.COUNT ->
          out += WalletOutRow(null, null, bucket.size, null, key)
        WalletGroup.GroupAgg.SUM, WalletGroup.GroupAgg.AVG -> {
          val unit = commonUnit(bucket)
            ?: return WalletOutput.InvalidStep // no common unit → invalid
          val values = if (unit == WalletUnit.MSAT) {
            bucket.mapNotNull { it.msat?.toDouble() }
          } else {
            bucket.mapNotNull { it.usd }
          }
          val result = if (group.agg == WalletGroup.GroupAgg.SUM) {
            values.sum()
          } else {
            if (values.isEmpty()) 0.0 else values.sum() / values.size
          }
          // Msat results are rounded half away from zero, so averaging 1 and 2 msat gives 2. Usd
          // results stay unrounded.
          out += WalletOutRow(
            if (unit == WalletUnit.MSAT) clampedMsat(result) else null,
            if (unit == WalletUnit.USD) result else null,
            null,
            null,
            key,
          )
        }
      }
    }
    val finalRows = if (rank == null) out else {
      when (rank.by) {
        // Grouped rows carry no timestamp, so ranking them by time is invalid.
        WalletRank.By.TS -> return WalletOutput.InvalidStep
        WalletRank.By.AMOUNT -> {
          // Mixed units → invalid; count rows rank by count.
          val hasMsat = out.any { it.msat != null }
          val hasUsd = out.any { it.usd != null }
          if (hasMsat && hasUsd) return WalletOutput.InvalidStep
          // All rows share one `group.agg`, so count rows never mix with amount rows; for those,
          // `hasMsat` and `hasUsd` are both false.
          val hasCount = out.any { it.count != null }
          fun sortAmount(r: WalletOutRow): Double = when {
            hasCount -> r.count?.toDouble() ?: 0.0
            hasMsat -> r.msat?.toDouble() ?: 0.0
            else -> r.usd ?: 0.0
          }
          val ranked = if (rank.descending) {
            out.sortedByDescending { sortAmount(it) } // key ASC for ties
          } else {
            out.sortedBy { sortAmount(it) }
          }
          ranked.take(rank.k)
        }
      }
    }
    return WalletOutput.Rows(finalRows)
  }

  /**
   * A null key drops the row from grouping; time groupings key by the calendar bucket start as
   * text.
   */
  private fun groupKey(group: WalletGroup, calendar: WalletCalendar, row: WalletRow): String? =
    when (group.by) {
      WalletGroup.By.CATEGORY -> null // invalid, handled by the caller
      WalletGroup.By.COUNTERPARTY -> row.party // null party: row skipped
      WalletGroup.By.KIND -> row.kind
      WalletGroup.By.ROUTE -> row.route // null route: row skipped
      WalletGroup.By.DAY, WalletGroup.By.WEEK, WalletGroup.By.MONTH ->
        calendar.bucketStart(row.ts, group.by)?.toString()
    }

  // ── fan-in ops (same unit, scalar → value) ───────────────────────────────
  /** The only scalar of a scalars result; anything else is an invalid fan-in. */
  fun scalarOperand(output: WalletOutput?): WalletScalar? =
    (output as? WalletOutput.Scalars)?.scalars?.singleOrNull()

  /**
   * Both operands must be single scalars of the same unit; the delta is always x minus y in that
   * unit.
   */
  fun compare(a: WalletOutput?, b: WalletOutput?, sameWithinPct: Double): WalletOutput {
    val x = scalarOperand(a) ?: return WalletOutput.InvalidStep
    val y = scalarOperand(b) ?: return WalletOutput.InvalidStep
    if (x.unit != y.unit) return WalletOutput.InvalidStep
    val delta = WalletScalar(x.unit, x.value - y.value)
    if (y.value == 0.0) {
      // Zero denominator: `same` with 0 % only when both are zero, else no percent.
      if (x.value == 0.0) return WalletOutput.CompareResult("same", 0.0, delta)
      // With a zero baseline the sign of x alone decides, e.g. x = -3 gives "less" with no
      // percent.
      val direction = if (x.value > 0.0) "more" else "less"
      return WalletOutput.CompareResult(direction, null, delta)
    }
    // The threshold test uses the raw percent.
    val pct = (x.value - y.value) / abs(y.value) * 100
    val direction = when {
      abs(pct) <= sameWithinPct -> "same"
      pct > 0.0 -> "more"
      else -> "less"
    }
    return WalletOutput.CompareResult(direction, pct, delta)
  }

  fun share(part: WalletOutput?, whole: WalletOutput?): WalletOutput {
    val x = scalarOperand(part) ?: return WalletOutput.InvalidStep
    val y = scalarOperand(whole) ?: return WalletOutput.InvalidStep
    if (x.unit != y.unit) return WalletOutput.InvalidStep
    // A zero or negative whole has no share.
    if (y.value <= 0.0) return WalletOutput.ShareResult(null)
    // Part 250 of whole 1000 gives 25.0. The result is not capped, so a part larger than the whole
    // exceeds 100, and a negative part gives a negative share.
    return WalletOutput.ShareResult(x.value / y.value * 100)
  }
}
