package com.pelriren.wallet.ui.tai.wallet

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The wallet lane's gated capability declaration: contract version, sources and ops.
 *
 * Sent only when the handshake negotiated the contract version this client speaks and the wallet
 * lane feature is enabled.
 */
data class WalletCapability(
    val contract: Int,
    val sources: List<String>,
    val ops: List<String>,
) {
    /**
     * The exact wire object: {@code {"contract":N,"sources":[...],"ops":[...]}}.
     * Key order and element order must not change.
     */
    fun wireObject(): JsonObject = buildJsonObject {
        // buildJsonObject keeps insertion order, so these three put calls fix the wire key order.
        put("contract", contract)
        // Element order follows the lists as given. DECLARATION therefore fixes the order on the
        // wire.
        putJsonArray("sources") { sources.forEach { add(JsonPrimitive(it)) } }
        putJsonArray("ops") { ops.forEach { add(JsonPrimitive(it)) } }
    }

    /** [wireObject] as compact JSON. */
    fun wireJson(): String = wireObject().toString()

    /**
     * DECLARATION_JSON repeats DECLARATION by hand. Changing one without the other makes
     * wireJson() and the literal disagree.
     */
    companion object {
        /** The frozen lane-1 vocabulary. Do not add ids. */
        val DECLARATION: WalletCapability = WalletCapability(
            contract = WalletLane.CONTRACT_VERSION,
            sources = listOf("ai_spend", "ai_income", "lsp_fees", "payments", "balance"),
            ops = listOf("sum", "count", "avg", "min", "max", "net", "rank", "group", "compare", "share"),
        )

        /**
         * [DECLARATION] when a wallet render turn is allowed to carry it, else null. Two gates:
         * the handshake negotiated this contract version ({@link WalletLane.declaredContract}), and
         * the wallet lane is enabled.
         */
        fun toSend(walletLaneContract: Int?, laneEnabled: Boolean): WalletCapability? =
            if (WalletLane.declaredContract(walletLaneContract) == null || !laneEnabled) null else DECLARATION

        /** [DECLARATION] as a literal: compact, fixed key order, no whitespace. */
        const val DECLARATION_JSON: String =
            """{"contract":1,"sources":["ai_spend","ai_income","lsp_fees","payments","balance"],"ops":["sum","count","avg","min","max","net","rank","group","compare","share"]}"""
    }
}
