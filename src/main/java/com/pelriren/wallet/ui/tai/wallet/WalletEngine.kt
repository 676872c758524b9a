package com.pelriren.wallet.ui.tai.wallet

import kotlinx.serialization.json.JsonElement

/**
 * The gate boundary: executes a plan, then inserts values (binds them) — or
 * refuses WHOLE, returning the clipped draft as the refusal body.
 */
object WalletEngine {

    /** Truncates [s] to at most [toBytes] UTF-8 bytes without splitting a code point. */
    fun clip(s: String, toBytes: Int): String {
        val bytes = s.toByteArray(Charsets.UTF_8)
        if (bytes.size <= toBytes) return s
        val out = StringBuilder()
        var n = 0
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            val len = when {
                cp < 0x80 -> 1; cp < 0x800 -> 2; cp < 0x10000 -> 3; else -> 4
            }
            n += len
            // Stops before the first code point that would overflow, e.g. clip("aé", 2) gives "a"
            // because 1 + 2 > 2.
            if (n > toBytes) break
            out.appendCodePoint(cp)
            i += Character.charCount(cp)
        }
        return out.toString()
    }

    /** Whole-reply refusal: hand back ONLY the clipped draft (nothing executed). */
    fun refusedWhole(walletJson: JsonElement): WalletRecord {
        val clean = WalletJson.canonical(walletJson) ?: return WalletRecord("", null, null)
        return WalletRecord(clip(clean, 4096), null, null)
    }

    /**
     * The capability boundary. Checks the plan and the [template] digits rule,
     * runs the plan's queries, then binds each plan.bind value (or refuses the
     * whole reply on a type conflict).
     *
     * [capabilitySent] false or [walletHistoryIsComplete] false refuse
     * WITHOUT reading [tables].
     */
    fun record(
        walletJson: JsonElement,
        userMessage: String,
        template: String,
        tables: WalletTables,
        capabilitySent: Boolean,
        walletHistoryIsComplete: Boolean,
        calendar: WalletCalendar = WalletCalendar.device(),
    ): WalletRecord {
        val raw = WalletJson.canonical(walletJson) ?: return refusal("")
        val draft = clip(raw, 4096)
        // No capability was sent: refused outright.
        if (!capabilitySent) return refusal(draft)
        // Disclosed-but-incomplete history.
        if (!walletHistoryIsComplete) return refusal(draft, WalletRefusalKind.HISTORY_NOT_LOADED)
        // This runs after the capability and history checks, so those refusals keep their kind.
        // Any draft over 4096 bytes is refused before parsing.
        if (raw.toByteArray(Charsets.UTF_8).size > WalletPlan.PLAN_BYTE_CAP) return refusal(draft)
        val plan = WalletPlanParser.plan(walletJson) ?: return refusal(draft)
        if (!WalletHonesty.passesEchoRule(plan, userMessage)) return refusal(draft)
        if (!WalletHonesty.passesDigitsRule(template, userMessage)) return refusal(draft)
        // Anonymous-receive honesty: the ledger keeps no one behind incoming
        // ecash. Refused WITHOUT executing.
        if (asksAboutAnonymousReceives(plan, tables)) return refusal(draft, WalletRefusalKind.ANONYMOUS_RECEIVE)
        if (WalletToken.spans(template).size > WalletPlan.MAX_TOKENS) return refusal(draft)

        // Queries run only after every refusal check has passed.
        val store = WalletExecutor.outputs(plan, tables, calendar)
        val binding = linkedMapOf<String, WalletBinding>()
        for ((placeholder, path) in plan.bind) {
            // An empty placeholder refuses the whole reply. Its first character is passed to the
            // binder as the step.
            val step = placeholder.firstOrNull() ?: return refusal(draft)
            when (val r = WalletBinder.resolve(path, step, store)) {
                is WalletBindResolution.Bound -> binding[placeholder] = r.binding
                // A single conflict discards every binding gathered so far, not just this one.
                WalletBindResolution.TypeConflict -> return refusal(draft)   // TypeConflict: whole reply refused
                // The placeholder is left out of the binding map, and the reply still returns.
                WalletBindResolution.Unbound -> { /* left unbound */ }
            }
        }
        return WalletRecord(draft, binding)
    }

    private fun refusal(draft: String, kind: WalletRefusalKind? = null): WalletRecord =
        WalletRecord(draft, null, kind)

    /**
     * Anonymous-receive honesty: the ledger records no counterparty behind an
     * incoming-ecash receive, so this app must NEVER assert or imply WHO paid it.
     *
     * Fires when a payments query carries a `counterpartyName`, asks inbound
     * (`direction in`) or net, and no inbound row names that counterparty
     * (exactly or after folding).
     */
    fun asksAboutAnonymousReceives(plan: WalletPlan, tables: WalletTables): Boolean {
        for (step in plan.steps) {
            val q = (step as? WalletStep.Query)?.query ?: continue
            if (q.source != WalletSource.PAYMENTS) continue
            val name = q.filter.counterpartyName ?: continue
            // Outbound-only queries that carry a name pass through, since the ledger records
            // counterparties on sent payments.
            if (q.filter.direction != "in" && q.agg != WalletAgg.NET) continue
            // A row counts as naming the counterparty only if it is inbound, has a non-null party,
            // and that party equals the name exactly or after folding. An empty payments table
            // therefore also refuses.
            val allWelcome = tables.payments.all { p ->
                !p.inbound || p.party == null ||
                    p.party != name && WalletCounterparty.fold(p.party) != WalletCounterparty.fold(name)
            }
            if (allWelcome) return true
        }
        return false
    }
}
