package com.pelriren.wallet.ui.tai.worker

import com.pelriren.wallet.ui.tai.parseObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** The whole blob: the configured grant plus the seal ledger. */
data class EnvelopeBlob(val grant: EnvelopeGrant?, val ledger: List<EnvelopeSealRow>) {

  /** JSON encoding of the blob. */
  fun encoded(): String = buildJsonObject {
    // The parser rejects any version other than 1, so changing this value needs a matching change
    // in parse.
    put("schema_version", EnvelopeStore.SCHEMA_VERSION)
    grant?.let { g ->
      putJsonObject("grant") {
        put("amount_sats", g.amountSats)
        put("period", g.period.wire)
        put("purpose", g.purpose)
        put("granted_at", g.grantedAt)
        g.baseline?.let { b ->
          putJsonObject("baseline") {
            put("usd_total", b.usdTotal)
            put("hire_msat_total", b.hireMsatTotal)
          }
        }
      }
    }
    putJsonArray("ledger") {
      ledger.forEach { r ->
        add(buildJsonObject {
          put("id", r.id)
          put("kind", r.kind.wire)
          put("amount_msat", r.amountMsat)
          put("purpose", r.purpose)
          put("ts", r.ts)
          put("remaining_msat", r.remainingMsat)
          // Optional fields are left out when null, and parse reads an absent key back as null.
          r.refundOf?.let { put("refund_of", it) }
          r.debit?.let { put("debit", it.wire) }
          r.sealedUsdTotal?.let { put("sealed_usd_total", it) }
          r.sealedHireMsatTotal?.let { put("sealed_hire_msat_total", it) }
        })
      }
    }
  }.toString()

  /** The encoded JSON if it parses back, otherwise null. */
  fun checkedEncoded(): String? {
    val json = encoded()
    // This round-trips through the strict parser, so a blob that would not read back is never
    // returned as text.
    return if (parse(json) != null) json else null
  }

  companion object {
    /** Strict parse: rejects anything that is not of the expected shape. Null ⇒ fail closed. */
    fun parse(raw: String): EnvelopeBlob? {
      val obj = parseObject(raw) ?: return null
      // A missing or different version fails the whole parse.
      if (WireNumbers.whole(obj["schema_version"]) != EnvelopeStore.SCHEMA_VERSION) return null

      // A missing grant is allowed; a malformed one fails the parse.
      val grantObj = obj["grant"] as? JsonObject
      val grant =
        grantObj?.let { g ->
          val amountSats = WireNumbers.whole(g["amount_sats"]) ?: return null
          val period = EnvelopePeriod.fromWire(WireNumbers.string(g["period"])) ?: return null
          // A missing purpose becomes an empty string instead of failing.
          val purpose = WireNumbers.string(g["purpose"]) ?: ""
          val grantedAt = WireNumbers.whole(g["granted_at"]) ?: return null
          EnvelopeGrant(amountSats, period, purpose, grantedAt, parseBaseline(g["baseline"] as? JsonObject))
        }

      val rows = ArrayList<EnvelopeSealRow>()
      // Unlike grant, the ledger key is required, even when it is empty.
      val ledger = (obj["ledger"] as? JsonArray) ?: return null
      for (element in ledger) {
        // One malformed row rejects the whole blob.
        val o = (element as? JsonObject) ?: return null
        val id = WireNumbers.string(o["id"]) ?: return null
        val kind = EnvelopeSealRow.Kind.fromWire(WireNumbers.string(o["kind"])) ?: return null
        val amountMsat = WireNumbers.whole(o["amount_msat"]) ?: return null
        val purpose = WireNumbers.string(o["purpose"]) ?: ""
        val ts = WireNumbers.whole(o["ts"]) ?: return null
        val remaining = WireNumbers.whole(o["remaining_msat"]) ?: return null
        val refundOf = WireNumbers.string(o["refund_of"])
        // An unknown or missing debit name reads as null, whereas an unknown kind fails the parse.
        val debit = EnvelopeDebitKind.fromWire(WireNumbers.string(o["debit"]))
        // Malformed sealed totals read as absent rather than failing the parse.
        val sealedUsdTotal = parseSealedUsd(o["sealed_usd_total"])
        val sealedHireMsatTotal = WireNumbers.whole(o["sealed_hire_msat_total"])
        rows.add(
          EnvelopeSealRow(
            id, kind, amountMsat, purpose, ts, remaining, refundOf, debit,
            sealedUsdTotal, sealedHireMsatTotal,
          ),
        )
      }
      return EnvelopeBlob(grant, rows)
    }

    // A missing or malformed baseline yields null (no baseline) rather than failing the parse.
    internal fun parseBaseline(b: JsonObject?): EnvelopeBaseline? {
      if (b == null) return null
      // Only a JSON number is accepted here, so a quoted value such as "1.5" gives no baseline.
      val usdTotal = (b["usd_total"] as? JsonPrimitive)?.takeIf { !it.isString }?.content?.toDoubleOrNull()
      if (usdTotal == null || !usdTotal.isFinite() || usdTotal < 0.0) return null
      // Both totals are needed; without hire_msat_total there is no baseline at all.
      val hireMsatTotal = WireNumbers.whole(b["hire_msat_total"]) ?: return null
      return EnvelopeBaseline(usdTotal, hireMsatTotal)
    }

    // A non-number, non-finite or negative `sealed_usd_total` reads as absent.
    internal fun parseSealedUsd(value: JsonElement?): Double? {
      val primitive = value as? JsonPrimitive ?: return null
      if (primitive.isString) return null
      val v = primitive.content.toDoubleOrNull()
      if (v == null || !v.isFinite() || v < 0.0) return null
      return v
    }

    /** The blob with no grant and an empty ledger. */
    val EMPTY = EnvelopeBlob(null, emptyList())
  }
}
