package com.pelriren.wallet.ui.tai.wallet

import com.pelriren.money.sanitizedNote

/**
 * Pure projections that turn wallet records into the rows and balance snapshot
 * the wallet screens draw.
 *
 * Everything here takes plain values and returns plain values.
 */
object WalletProjections {
  /**
   * The task label carried by a `hekte:<label>` or `hekte:<label>:<detail>`
   * payer note, or null when [note] isn't one or its label is empty after
   * sanitizing. Label and detail are each flattened to one line and capped at
   * [MAX_TASK_LABEL_CHARS]; a non-empty detail is joined to the label with
   * ` · ` and the joined text is capped again.
   */
  fun hekteTaskLabel(note: String?): String? {
    if (note == null || !note.startsWith(HEKTE_MARKER_PREFIX)) return null
    val body = note.substring(HEKTE_MARKER_PREFIX.length)
    // A bare "hekte:" carries no label. The prefix match is case-sensitive, so "HEKTE:x" is
    // rejected above.
    if (body.isEmpty()) return null
    // The limit of 2 keeps later colons inside the detail, so "hekte:fix:a:b" yields label "fix"
    // and detail "a:b".
    val parts = body.split(":", limit = 2)
    // Flatten each part to one line before sanitizing, so separators in the
    // user-written text can't spread the label over several lines.
    val label = sanitizedNote(parts[0].oneLine(), MAX_TASK_LABEL_CHARS)
    // An empty label drops the whole breadcrumb even when a detail follows, as in "hekte::x".
    if (label.isEmpty()) return null
    if (parts.size == 2) {
      // An empty detail is dropped rather than appended as a dangling separator.
      val detail = sanitizedNote(parts[1].oneLine(), MAX_TASK_LABEL_CHARS)
      if (detail.isNotEmpty()) {
        // Capped again because two 64-char parts plus the 3-char separator can reach 131 chars.
        return sanitizedNote("$label · $detail", MAX_TASK_LABEL_CHARS)
      }
    }
    return label
  }

  /**
   * Line breaks (`\R`), tabs, vertical tabs and form feeds; each one found is
   * replaced by a single space.
   */
  private val SEPARATORS = Regex("""\R|[\t\u000B\u000C]""")

  /**
   * `\R` matches "\r\n" as one break, so a Windows line ending becomes a single space, not two.
   */
  private fun String.oneLine(): String = replace(SEPARATORS, " ")

  /**
   * Spend rows, one per seal whose cost is present, non-empty and not
   * welcome-funded.
   */
  fun spendRows(seals: List<WalletLedgerSeal>): List<WalletRow> =
    seals.mapNotNull { seal ->
      val cost = seal.cost
      // Welcome-funded costs were not paid by the owner, so they stay out of spend.
      if (cost == null || cost.isEmpty() || cost.welcomeFunded) return@mapNotNull null
      WalletRow(
        ts = seal.ts,
        msat = cost.paidMsat,
        usd = cost.usdEstimate,
        inbound = false,
        status = "succeeded",
        route = seal.route,
      )
    }

  /**
   * LSP fee rows, one per payment that recorded a non-negative skimmed amount.
   */
  fun lspFeeRows(payments: List<WalletPaymentRecord>): List<WalletRow> =
    payments.mapNotNull { p ->
      val fee = p.skimmedMsat?.takeIf { it >= 0 } ?: return@mapNotNull null
      WalletRow(
        ts = p.unixTimestamp,
        msat = fee,
        inbound = false,
        status = p.status,
        kind = p.kind,
        note = p.payerNote,
      )
    }

  /**
   * The payer's own note on [p], else the owner's local note looked up by the
   * lower-cased payment key.
   */
  fun selfNote(p: WalletPaymentRecord, localNotes: Map<String, String>): String? =
    p.payerNote ?: localNotes[p.key.lowercase()]

  /**
   * Income rows for inbound payments whose note (see [selfNote]) is a
   * `hekte:` breadcrumb and whose amount is known and non-negative. The task
   * label goes into [WalletRow.party], the note into
   * [WalletRow.note].
   */
  fun incomeRows(payments: List<WalletPaymentRecord>, localNotes: Map<String, String> = emptyMap()): List<WalletRow> =
    payments.mapNotNull { p ->
      val note = selfNote(p, localNotes)
      // Outbound payments never become income, whatever their note says.
      if (!p.inbound) return@mapNotNull null
      val label = hekteTaskLabel(note) ?: return@mapNotNull null
      // Unlike paymentRows, which shows a negative or missing amount as unknown, income drops such
      // a payment entirely.
      val amount = p.amountMsat?.takeIf { it >= 0 } ?: return@mapNotNull null
      WalletRow(
        ts = p.unixTimestamp,
        msat = amount,
        kind = p.kind,
        party = label,
        inbound = true,
        status = p.status,
        note = note,
      )
    }

  /**
   * Every payment as a ledger row; a negative amount is shown as unknown.
   * [parties] maps payment keys to counterparty summaries (see
   * [WalletCounterparty.index]); [ownerNotes] supplies the note where the
   * payer left none.
   */
  fun paymentRows(
    payments: List<WalletPaymentRecord>,
    parties: Map<String, String> = emptyMap(),
    ownerNotes: Map<String, String> = emptyMap(),
  ): List<WalletRow> =
    payments.map { p ->
      WalletRow(
        ts = p.unixTimestamp,
        msat = p.amountMsat?.takeIf { it >= 0 },
        kind = p.kind,
        inbound = p.inbound,
        status = p.status,
        party = parties[p.key],
        note = p.payerNote ?: ownerNotes[p.key],
      )
    }

  /**
   * The sum of two sat amounts in msat. Negative operands count as 0; a sum
   * past the signed 64-bit range saturates at [Long.MAX_VALUE].
   */
  private fun satSum(creditSats: Long, debitSats: Long): Long {
    val cr = maxOf(0L, creditSats)
    val dr = maxOf(0L, debitSats)
    // Checked before adding because cr + dr can overflow even when each operand fits; two sums
    // just above Long.MAX_VALUE / 2 would wrap negative. A sum that fits but exceeds
    // Long.MAX_VALUE / 1000 is saturated by satsToMsat instead.
    if (cr > Long.MAX_VALUE - dr) return Long.MAX_VALUE
    return satsToMsat(cr + dr)
  }

  /**
   * The balances of [b] in msat; reserved is the on-chain amount that is not
   * spendable yet. Null when [b] is null.
   */
  fun balanceSnapshot(b: WalletBalanceFigures?): WalletBalanceSnapshot? {
    if (b == null) return null
    // Reserved floors at 0 when spendable on-chain exceeds the on-chain total, so it is never
    // negative.
    return WalletBalanceSnapshot(
      onchainMsat = satsToMsat(b.onchainSats),
      lightningMsat = satsToMsat(b.lightningSats),
      spendableMsat = satSum(b.spendableOnchainSats, b.lightningSats),
      pendingMsat = satsToMsat(if (b.onchainSats >= b.spendableOnchainSats) b.onchainSats - b.spendableOnchainSats else 0L),
      totalMsat = satSum(b.onchainSats, b.lightningSats),
    )
  }

  /**
   * All wallet tables. [localNotes] are the owner's local notes keyed by
   * payment key, [parties] the counterparty summaries keyed by payment key
   * (see [WalletCounterparty.index]) and [ownerNotes] the owner's notes used
   * for payment rows.
   */
  fun tables(
    seals: List<WalletLedgerSeal>,
    payments: List<WalletPaymentRecord>,
    balances: WalletBalanceFigures? = null,
    localNotes: Map<String, String> = emptyMap(),
    parties: Map<String, String> = emptyMap(),
    ownerNotes: Map<String, String> = emptyMap(),
  ) = WalletTables(
    spendRows(seals),
    lspFeeRows(payments),
    incomeRows(payments, localNotes),
    paymentRows(payments, parties, ownerNotes),
    balanceSnapshot(balances),
  )

  /** All wallet tables read from [spend] and [ledger]. One payment list feeds
   *  both the rows and the counterparty index, so the two always agree. */
  fun tables(spend: WalletSpendView, ledger: WalletLedgerView): WalletTables {
    val payments = ledger.payments()
    return tables(
      spend.seals(), payments, ledger.balances(), ledger.payoutNotes(),
      WalletCounterparty.index(
        payments, ledger.contacts(), ledger.sentTo(), ledger.sentToLabels(), ledger.ownerNotes(),
      ),
      ledger.ownerNotes(),
    )
  }

  const val MAX_TASK_LABEL_CHARS = 64

  /** The prefix of the Hekte income breadcrumb. */
  const val HEKTE_MARKER_PREFIX = "hekte:"

  /**
   * Sats to msat. A negative amount floors to 0 and anything above
   * Long.MAX_VALUE / 1000 saturates at [Long.MAX_VALUE] instead of overflowing.
   */
  private fun satsToMsat(sats: Long): Long = when {
    sats < 0 -> 0L
    // 9_223_372_036_854_775 sats is the largest amount whose msat value still fits in a Long.
    sats > Long.MAX_VALUE / 1000L -> Long.MAX_VALUE
    else -> sats * 1000L
  }
}
