package com.pelriren.wallet.ui.tai.wallet

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * A recorded receive decision.
 *
 * [plan] is the layer-1 outcome; [bindings] materialises layer 2
 * only when layer 1 accepted (null otherwise); [refusalKind] is the
 * layer-1 classification of a refusal (null when [plan] accepts).
 * The constructor enforces the closed-layer invariant: when
 * [bindings] is present, [refusalKind] is always null. [decode]
 * rejects malformed input (→ no record). [encode] / [decode] are
 * inverse on valid records.
 */
class WalletRecord(
    val plan: String,
    val bindings: Map<String, WalletBinding>?,
    refusalKind: WalletRefusalKind? = null,
) {
    /** Layer-1 refusal classification; null when [plan] accepts. */
    val refusalKind: WalletRefusalKind? = if (bindings == null) refusalKind else null

    /** The receive was refused at layer 1 (nothing materialised). */
    val refused: Boolean get() = bindings == null

    /**
     * Compares the normalised refusalKind, so records built with bindings match regardless of the
     * refusal kind passed in.
     */
    override fun equals(other: Any?): Boolean = other is WalletRecord &&
        plan == other.plan &&
        bindings == other.bindings &&
        refusalKind == other.refusalKind

    /**
     * Hashes the same three fields as equals, keeping the two consistent.
     */
    override fun hashCode(): Int = listOf(plan, bindings, refusalKind).hashCode()

    override fun toString(): String = "WalletRecord(plan=$plan, bindings=$bindings, " +
        "refusalKind=$refusalKind)"

    /** Serialize with a stable key set and order. */
    fun encode(): JsonObject = buildJsonObject {
        put("plan", plan)
        // Refused records omit the key entirely. An empty map still encodes as {} and decodes as
        // empty, not refused.
        bindings?.let { b ->
            put(
                "bindings",
                buildJsonObject {
                    for ((k, v) in b) {
                        put(
                            k,
                            buildJsonObject {
                                put("kind", v.kind)
                                put("value", v.value)
                            },
                        )
                    }
                },
            )
        }
        // Omitted when null, which is always the case when bindings are present.
        refusalKind?.let { put("refusal_kind", it.wire) }
    }

    companion object {
        /**
         * Deserialize a record; null when the element is not a
         * well-formed record.
         */
        fun decode(e: JsonElement?): WalletRecord? {
            val o = e as? JsonObject ?: return null
            val plan = (o["plan"] as? JsonPrimitive)?.takeIf { it.isString }?.content
                ?: return null
            // Absent or JSON-null "bindings" both mean refused. The returns inside these inline
            // lambdas exit decode itself.
            val bindings: Map<String, WalletBinding>? =
                o["bindings"]?.takeIf { it !is JsonNull }?.let { be ->
                    val obj = be as? JsonObject ?: return null
                    buildMap {
                        for ((k, v) in obj) {
                            // One malformed entry rejects the whole record rather than being
                            // skipped.
                            val bo = v as? JsonObject ?: return null
                            val kind = (bo["kind"] as? JsonPrimitive)
                                ?.takeIf { it.isString }?.content ?: return null
                            val value = (bo["value"] as? JsonPrimitive)
                                ?.takeIf { it.isString }?.content ?: return null
                            put(k, WalletBinding(kind, value))
                        }
                    }
                }
            // An unknown or non-string refusal_kind becomes null instead of failing the decode.
            val refusalKind = WalletRefusalKind.fromWire(
                (o["refusal_kind"] as? JsonPrimitive)
                    ?.takeIf { it.isString }?.content,
            )
            // The constructor drops refusalKind when bindings exist, so input carrying both
            // decodes with refusalKind null.
            return WalletRecord(plan, bindings, refusalKind)
        }
    }
}
